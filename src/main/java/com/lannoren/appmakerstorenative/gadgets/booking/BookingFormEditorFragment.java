/*
 * Collects a client's booking details and chosen services for one date and time slot, then sends a
 * booking create request for the gadget. newInstance stores the gadget id and slot in the
 * arguments. onCreateView builds a list whose header is the form, loads field visibility, urgency
 * days and services from the default Realm, and fills in contact fields saved in the user Realm.
 * The menu's submit item runs createBooking. It validates the form, checks the slot against stored
 * bookings of that day, and may offer a later free slot (as a server 422 reply can too); accepting
 * rewrites the slot fields and runs createBooking again. Tapping a service moves it from
 * mListBookingServices (searchable list) to mAddedBookingServices (rows in llServicesContainer),
 * and Remove moves it back.
 */
package com.lannoren.appmakerstorenative.gadgets.booking;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter;
import com.lannoren.appmakerstorenative.adapters.BookingServicesAdapter;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.BookingCreateRequest;
import com.lannoren.appmakerstorenative.data.realm.BookingService;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.data.user_realm.BookingFields;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.managers.RealmUtils;
import com.lannoren.appmakerstorenative.utils.AndroidIdDeviceParameter;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.CustomDatePicker;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.lannoren.appmakerstorenative.utils.MaterialEditTextMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Is its own adapter's item click listener, so a tap on a service row in the list adds that
 * service to the chosen ones.
 */
public class BookingFormEditorFragment extends BaseRealmGadgetFragment
        implements BaseRealmAdapter.OnItemClickListener<BookingService> {

    /**
     * Argument keys for the slot: month is zero-based as in Calendar.MONTH (createBooking adds 1
     * before sending), and hour is 0–23 as in Calendar.HOUR_OF_DAY.
     */
    public static final String ARG_INTERVAL_MINUTES = "arg_interval_minutes";
    public static final String ARG_DAY = "day";
    public static final String ARG_MONTH = "month";
    public static final String ARG_YEAR = "year";
    public static final String ARG_HOUR = "hour";
    public static final String ARG_MINUTES = "minutes";

    private RecyclerView rvContent;
    private CheckBox chbIsUrgent;
    private CustomDatePicker datePicker;
    private MaterialEditText etName;
    private MaterialEditText etEmail;
    private MaterialEditText etPhone;
    private MaterialEditText etText;
    private LinearLayout llBirthdate;
    private LinearLayout llPhone;
    private LinearLayout llText;
    private LinearLayout llServicesContainer;
    private TextView tvSelectedServicesLabel;
    private TextView tvServicesLabel;
    private BookingServicesAdapter mBookingServiceAdapter;
    /**
     * Detached copies of the gadget's services that are not chosen yet; stays null when the gadget
     * has no services, in which case no search listener is installed.
     */
    private List<BookingService> mListBookingServices;
    /**
     * Services the client picked, in tap order; their minutes are summed as the booking length in
     * hasIntersections and the list is sent with the request.
     */
    private List<BookingService> mAddedBookingServices = new ArrayList<>();
    private ProgressBar progressBar;
    private SearchView searchView;
    private TextView tvNoData;
    /**
     * Default slot length in minutes; also the step by which hasIntersections moves the start when
     * the slot is taken.
     */
    private int mIntervalMinutes;

    /**
     * Days ahead that still count as urgent; stays 0 when the gadget is not found.
     */
    private int mUrgentDays;
    private boolean mShowBorn;
    private boolean mShowPhone;
    private boolean mShowText;
    // date and time
    private int mDay;
    private int mMonth;
    private int mYear;
    private int mHour;
    private int mMinutes;
    /**
     * Zone from app settings used for all slot arithmetic and date formatting, so the slot fields
     * are read in that zone rather than the device's.
     */
    private TimeZone mTimeZone = TimeZone.getTimeZone(AppContentSettings.getInstance().getTimezone());
    /**
     * Last search text; null or empty shows every remaining service.
     */
    private String mFilterString;


    /**
     * The gadget id goes under the key "gadget_id"; every slot value is stored as given.
     */
    public static BookingFormEditorFragment newInstance(long gadgetId,
                                                        int intervalMinutes,
                                                        int day,
                                                        int month,
                                                        int year,
                                                        int hour,
                                                        int minutes) {
        Bundle bundle = new Bundle();
        bundle.putLong("gadget_id", gadgetId);
        bundle.putInt(ARG_INTERVAL_MINUTES, intervalMinutes);
        bundle.putInt(ARG_DAY, day);
        bundle.putInt(ARG_MONTH, month);
        bundle.putInt(ARG_YEAR, year);
        bundle.putInt(ARG_HOUR, hour);
        bundle.putInt(ARG_MINUTES, minutes);

        BookingFormEditorFragment createBookingFragment = new BookingFormEditorFragment();
        createBookingFragment.setArguments(bundle);
        return createBookingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ActionBarUtils.setTitle(getActivity(), getString(R.string.create_booking));

        // The list is the root view; clipToPadding false lets rows scroll through the padding
        // instead of being cut at it.
        rvContent = new RecyclerView(getActivity());
        rvContent.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rvContent.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvContent.setItemAnimator(new DefaultItemAnimator());
        int padding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        rvContent.setPadding(padding, padding, padding, padding);
        rvContent.setClipToPadding(false);

        // Inflated against rvContent only for layout params and not attached, because the adapter
        // adds it as its header row so the form scrolls with the services.
        View view = inflater.inflate(R.layout.fragment_gadget_booking_form_editor_freagment, rvContent, false);

        mBookingServiceAdapter  = new BookingServicesAdapter(getActivity());
        mBookingServiceAdapter.setHeaderView(view);
        mBookingServiceAdapter.setOnItemClickListener(this);
        rvContent.setAdapter(mBookingServiceAdapter);

        // Slot fields must be read before getUrgent below, which builds the chosen day from them.
        Bundle bundle = getArguments();
        mIntervalMinutes = bundle.getInt(ARG_INTERVAL_MINUTES);
        mDay = bundle.getInt(ARG_DAY);
        mMonth = bundle.getInt(ARG_MONTH);
        mYear = bundle.getInt(ARG_YEAR);
        mHour = bundle.getInt(ARG_HOUR);
        mMinutes = bundle.getInt(ARG_MINUTES);

        chbIsUrgent = (CheckBox) view.findViewById(R.id.check_box_is_urgent);
        etName = (MaterialEditText) view.findViewById(R.id.edit_text_name);
        etEmail = (MaterialEditText) view.findViewById(R.id.edit_text_email);
        llPhone = (LinearLayout) view.findViewById(R.id.linear_layout_phone);
        llBirthdate = (LinearLayout) view.findViewById(R.id.linear_layout_birthdate);
        llText = (LinearLayout) view.findViewById(R.id.linear_layout_text);
        llServicesContainer = (LinearLayout) view.findViewById(R.id.llServicesContainer);

        etPhone = (MaterialEditText) view.findViewById(R.id.edit_text_phone);
        etText = (MaterialEditText) view.findViewById(R.id.edit_text_text);
        datePicker = (CustomDatePicker) view.findViewById(R.id.date_picker_birthdate);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        tvSelectedServicesLabel = (TextView) view.findViewById(R.id.tvSelectedServicesLabel);
        tvServicesLabel = (TextView) view.findViewById(R.id.tvServicesLabel);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        tvNoData = (TextView) view.findViewById(R.id.tvNoData);

        // Caps the birthdate picker at the current moment so no future birthdate can be picked.
        datePicker.setMaxDate(new Date().getTime());

        // settings must be loaded first: getUrgent() depends on mUrgentDays
        initSettings();

        // The urgent option appears only when the chosen day ends within mUrgentDays of today's
        // midnight.
        if (getUrgent()) {
            chbIsUrgent.setVisibility(View.VISIBLE);
        } else {
            chbIsUrgent.setVisibility(View.GONE);
        }

        initSavedFields();

        return rvContent;
    }

    /**
     * Loads the first BookingFields row of the user Realm, the one saveFieldsToRealm writes after
     * a successful booking; with no row the fields stay as inflated.
     */
    private void initSavedFields() {
        Realm realm = RealmUtils.getUserRealm();
        BookingFields savedFields = realm.where(BookingFields.class).findFirst();
        if (savedFields != null) {
            etEmail.setText(savedFields.getEmail());
            etName.setText(savedFields.getName());
            etPhone.setText(savedFields.getPhone());
            etText.setText(savedFields.getText());
        }
        realm.close();
    }

    /**
     * Reads the gadget from the default Realm; when it is missing, every flag stays false,
     * mUrgentDays stays 0 and no services are loaded.
     */
    private void initSettings() {
        Realm realm = Realm.getDefaultInstance();
        RealmGadget gadget = realm.where(RealmGadget.class).equalTo("id", getGadgetId()).findFirst();
        if (gadget != null) {
            GadgetSettings settings = gadget.getSettings();
            mUrgentDays = settings.getUrgentDays();
            mShowBorn = settings.isFieldBorn();
            mShowPhone = settings.isFieldPhone();
            mShowText = settings.isFieldText();

            // setVisibility only turns layouts on, so a disabled field keeps whatever visibility
            // the layout gives it.
            setVisibility(mShowPhone,llPhone);
            setVisibility(mShowBorn,llBirthdate);
            setVisibility(mShowText,llText);

            if (!ListUtils.isEmpty(gadget.getBookingServices())) {
                // copyFromRealm detaches the services so they stay usable after realm.close below
                // and can be moved between the two lists.
                mListBookingServices = realm.copyFromRealm(gadget.getBookingServices());
                mBookingServiceAdapter.setData(mListBookingServices);
                initFilter();
            }
        }
        realm.close();
    }

    private void initFilter() {
        // Filtering runs on every text change; submit returns false so the SearchView keeps its
        // default submit behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mFilterString = newText;
                filterServices();
                return true;
            }
        });
        searchView.setVisibility(View.VISIBLE);
    }

    /**
     * Compares, in seconds, today's midnight with the last second of the chosen day. With
     * mUrgentDays 1, today gives 86399 ≤ 86400 (urgent) and tomorrow gives 172799 > 86400 (not
     * urgent). With mUrgentDays 2, tomorrow gives 172799 ≤ 172800 (urgent). A past day gives a
     * negative difference and so also counts as urgent.
     */
    private boolean getUrgent() {
        long now;
        long chosenTime;
        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        now  = (calendar.getTimeInMillis()/1000);

        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DAY_OF_MONTH, mDay);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        chosenTime = (calendar.getTimeInMillis()/1000);

        return (chosenTime - now) <= mUrgentDays * 86400;
    }

    /**
     * Only ever makes a layout visible; passing false leaves it unchanged.
     */
    private void setVisibility(boolean show, LinearLayout layout) {
        if (show) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes a field required only when the gadget shows it, so hidden phone or text fields never
     * block submission.
     */
    private void setValidateIsEmpty(boolean field, MaterialEditTextMassValidator validator, MaterialEditText etField) {
        if (field) {
            validator.add(etField,
                    new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        }
    }

    /**
     * Order matters: the form is validated before the slot check, and the slot check runs before
     * the request is built, so a taken slot never reaches the network. Name and email are always
     * required, and email must also pass the format check.
     */
    private void createBooking() {
        KeyboardUtil.hide(getView());

        MaterialEditTextMassValidator validator = new MaterialEditTextMassValidator();
        MaterialEditTextMassValidator.EmptyValidator emptyValidator =
                new MaterialEditTextMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        validator.add(etName, emptyValidator);
        validator.add(etEmail, emptyValidator);
        validator.add(etEmail,
                new MaterialEditTextMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
        setValidateIsEmpty(mShowPhone, validator, etPhone);
        setValidateIsEmpty(mShowText, validator, etText);

        if (!validator.validate()) {
            showErrorDialog();
        } else {
            // True means a dialog for a later slot is already open; its OK button calls
            // createBooking again with the new slot.
            if (hasIntersections()) {
                return;
            }
            // mMonth is zero-based, so +1 sends months as 1–12.
            BookingCreateJson createJson = new BookingCreateJson(mDay, mMonth+1, mYear, mMinutes, mHour);

            BookingCreateJson.Request request = new BookingCreateJson.Request();
            String deviceUdid = AndroidIdDeviceParameter.generateAndroidId(getActivity());
            request.setDeviceUdid(deviceUdid);

            createJson.setRequest(request);

            BookingCreateJson.WidgetBookingData widgetBookingData = new BookingCreateJson.WidgetBookingData();
            // The urgent flag is set to 1 only when checked; otherwise it keeps
            // BookingCreateJson's default.
            if (chbIsUrgent.isChecked()) {
                widgetBookingData.setIsUrgent(1);
            }

            if (mBookingServiceAdapter != null) {
                // Sends the chosen services, which may be an empty list.
                widgetBookingData.setBookingServices(mAddedBookingServices);
            }
            widgetBookingData.setClientName(etName.getText().toString());
            widgetBookingData.setClientEmail(etEmail.getText().toString());

            if (mShowPhone) {
                widgetBookingData.setClientPhone(etPhone.getText().toString());
            }
            // The picker's month is zero-based like Calendar, hence +1; the birthdate is sent only
            // when the field is shown.
            if (mShowBorn) {
                widgetBookingData.setClientBornYear(String.valueOf(datePicker.getYear()));
                widgetBookingData.setClientBornMonth(String.valueOf(datePicker.getMonth() + 1));
                widgetBookingData.setClientBornDay(String.valueOf(datePicker.getDayOfMonth()));
            }
            if (mShowText) {
                widgetBookingData.setClientText(etText.getText().toString());
            }

            createJson.setWidgetBookingData(widgetBookingData);

            // Shown before the asynchronous call; each callback in requestBookingCreate hides it
            // again.
            progressBar.setVisibility(View.VISIBLE);
            requestBookingCreate(createJson);
        }
    }

    /**
     * Booking length is the sum of the chosen services' minutes, or mIntervalMinutes when none are
     * chosen: for example, 30 and 45 minute services give 75 minutes, or 4500 seconds. Only this
     * gadget's bookings whose startAt falls between 00:00 and 23:59 of the chosen day are checked.
     * On overlap the start moves forward by mIntervalMinutes until the period is clear. For
     * example, a 10:00 start for 60 minutes with a 30-minute step and a 10:30–11:30 booking is
     * tried at 10:30 and 11:00, and 11:30 is offered.
     */
    private boolean hasIntersections() {
        int userDefinedIntervalMinutes = 0;
        if (!ListUtils.isEmpty(mAddedBookingServices)) {
            for (BookingService bookingService : mAddedBookingServices) {
                userDefinedIntervalMinutes += bookingService.getIntervalMinutes();
            }
        } else {
            userDefinedIntervalMinutes = mIntervalMinutes;
        }

        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(Calendar.YEAR, mYear);
        calendar.set(Calendar.MONTH, mMonth);
        calendar.set(Calendar.DATE, mDay);
        calendar.set(Calendar.HOUR_OF_DAY, mHour);
        calendar.set(Calendar.MINUTE, mMinutes);
        calendar.set(Calendar.SECOND, 0);
        int userDefinedStartAt = (int)(calendar.getTimeInMillis() / 1000);
        // End is start plus the length in seconds; both are whole epoch seconds cast to int.
        int userDefinedEndAt = userDefinedStartAt + userDefinedIntervalMinutes * 60; //seconds

        // Reuses the calendar, which still holds the chosen date, to get the day's bounds; seconds
        // were already zeroed above.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        int from = (int) (calendar.getTimeInMillis() / 1000); //seconds
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        int to = (int) (calendar.getTimeInMillis() / 1000); //seconds

        final RealmResults<RealmBookingItem> bookedItems = getRealm().where(RealmBookingItem.class)
                .equalTo("gadgetId", getGadgetId())
                .between("startAt", from, to)
                .findAllSorted("startAt");
        if (hasIntersections(bookedItems, userDefinedStartAt, userDefinedEndAt)) {
            do {
                // Resets the calendar to the current candidate before adding the step, so after
                // the loop it holds the first free start that is passed on.
                calendar.setTimeInMillis(userDefinedStartAt * 1000L);
                calendar.add(Calendar.MINUTE, mIntervalMinutes);
                userDefinedStartAt = (int) (calendar.getTimeInMillis() / 1000);
                userDefinedEndAt = userDefinedStartAt + userDefinedIntervalMinutes * 60; //seconds
            } while (hasIntersections(bookedItems, userDefinedStartAt, userDefinedEndAt));

            bookNextAvailablePeriod(calendar.getTimeInMillis());
            return true;
        }

        return false;
    }

    /**
     * Treats periods as half-open: they overlap only when each starts before the other ends. A
     * request ending exactly when a booking starts (11:30 end, 11:30 start) does not count as
     * overlapping.
     */
    private boolean hasIntersections(List<RealmBookingItem> items, long userDefinedStartAt, long userDefinedEndAt) {
        for (RealmBookingItem item : items) {
            if (userDefinedStartAt < item.getEndAt() && userDefinedEndAt > item.getStartAt()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the suggested start as "dd MMM HH:mm" in mTimeZone with the device locale. OK copies
     * that time into the slot fields and reruns createBooking, which validates and checks for
     * overlaps again. Cancel leaves the slot unchanged.
     */
    private void bookNextAvailablePeriod(long timeMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
        simpleDateFormat.setTimeZone(mTimeZone);
        String textTemplate = getString(R.string.booking_next_available_timeslot);
        final Date newDate = new Date(timeMillis);

        new AlertDialog.Builder(getActivity())
                .setMessage(String.format(textTemplate, simpleDateFormat.format(newDate)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar calendar = Calendar.getInstance(mTimeZone);
                        calendar.setTime(newDate);
                        mYear = calendar.get(Calendar.YEAR);
                        mMonth = calendar.get(Calendar.MONTH);
                        mDay = calendar.get(Calendar.DAY_OF_MONTH);
                        mHour = calendar.get(Calendar.HOUR_OF_DAY);
                        mMinutes = calendar.get(Calendar.MINUTE);

                        createBooking();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Runs the request through the spice manager; each callback checks isAdded because the
     * fragment may have left its activity before the reply arrives.
     */
    private void requestBookingCreate(BookingCreateJson createJson) {
        getSpiceManager().execute(new BookingCreateRequest(getActivity(), getGadgetId(), createJson),
                new BaseErrorRequestListener<Void>(getActivity()) {
                    @Override
                    public void onRequestSuccess(Void items) {
                        if (isAdded()) {
                            showProgress(false);
                            showSuccessDialog();
                        }
                    }

                    @Override
                    public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                        if (isAdded()) {
                            showProgress(false);
                            // A 422 reply with base messages may carry a suggested slot; any other
                            // failure gets the listener's default handling.
                            if (statusCode == 422 &&
                                    errorResponse != null && errorResponse.error != null &&
                                    errorResponse.error.details != null &&
                                    errorResponse.error.details.base != null) {
                                extractNextUpdateFromError(errorResponse.error.details.base);
                            } else {
                                super.onRequestFailure(statusCode, errorResponse);
                            }
                        }
                    }

                    @Override
                    public void onNoNetwork() {
                        if (isAdded()) {
                            showProgress(false);
                            super.onNoNetwork();
                        }
                    }
                });
    }

    /**
     * Uses the first message that begins with the slot prefix and parses the rest as "dd MMM
     * HH:mm" with US month names in mTimeZone. The pattern has no year, so the parsed date falls
     * in 1970 and the year is replaced with mYear. For example, "Next available slot is 05 Mar
     * 14:30" becomes 5 March 14:30 of mYear. A parse failure leaves the loop and falls through to
     * showError.
     */
    private void extractNextUpdateFromError(ArrayList<String> list) {
        for (String string : list) {
            if (string.startsWith("Next available slot is ")) {
                string = string.replace("Next available slot is ", "");
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM HH:mm", Locale.US);
                simpleDateFormat.setTimeZone(mTimeZone);
                try {
                    Date date = simpleDateFormat.parse(string);
                    Calendar calendar = Calendar.getInstance(mTimeZone);
                    calendar.setTime(date);
                    calendar.set(Calendar.YEAR, mYear);
                    // Returns at once so the not-available toast below is not shown as well.
                    bookNextAvailablePeriod(calendar.getTimeInMillis());
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // This runs when no message holds a slot suggestion, or its slot cannot be read.
        showError();
    }

    /**
     * Toast at the top of the screen saying the interval is not available.
     */
    private void showError() {
        Toaster.showLongAndGravity(getActivity(), getString(R.string.this_interval_is_not_available), Gravity.TOP);
    }

    /**
     * Only has a dismiss button; the user corrects the fields and submits again.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.please_fix_errors_and_try_again))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * OK first saves the entered fields, since that reads the text fields, then reports to the
     * target fragment with result code 10 and extra "request" true, then leaves the screen. A
     * target fragment must have been set by the caller.
     */
    private void showSuccessDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.your_request_has_been_sent))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveFieldsToRealm();
                        Intent intent = new Intent();
                        intent.putExtra("request", true);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 10, intent);
                        getActivity().onBackPressed();
                    }
                })
                .show();
    }

    /**
     * Stores name, email, phone and text as one BookingFields object for initSavedFields to
     * reload; phone and text are saved even when hidden.
     */
    private void saveFieldsToRealm() {
        Realm realm = RealmUtils.getUserRealm();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                BookingFields savedFields = new BookingFields(
                        etEmail.getText().toString(),
                        etName.getText().toString(),
                        etPhone.getText().toString(),
                        etText.getText().toString());
                realm.insertOrUpdate(savedFields);
            }
        });
        realm.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.create_booking_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The submit item starts the validate, check and send sequence in createBooking.
        if (item.getItemId() == R.id.booking_submit) {
            createBooking();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the header layout.
     */
    private void showProgress(boolean show) {
        if (isAdded()) {
            progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Case-insensitive substring match on the names of the services not yet chosen: "cut" matches
     * "Haircut". An empty filter restores the whole remaining list.
     */
    private void filterServices() {
        if (!TextUtils.isEmpty(mFilterString)) {
            List<BookingService> filteredServices = new ArrayList<>();
            for (BookingService service : mListBookingServices) {
                if (service.getName().toUpperCase().contains(mFilterString.toUpperCase())) {
                    filteredServices.add(service);
                }
            }
            mBookingServiceAdapter.setData(filteredServices);
        } else {
            mBookingServiceAdapter.setData(mListBookingServices);
        }

        checkViewsVisibility();
    }

    /**
     * Moves the tapped service from the searchable list to the chosen rows. Its Remove button
     * reverses this, appending the service to the end of the list rather than at its former place.
     * Both ways refilter, so the adapter never shows a chosen service.
     */
    @Override
    public void onItemClick(int position, final BookingService item) {
        final View serviceView = mBookingServiceAdapter.getServiceView(llServicesContainer);

        Button btnAdd = (Button) serviceView.findViewById(android.R.id.button1);
        btnAdd.setText(R.string.remove);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llServicesContainer.removeView(serviceView);
                mAddedBookingServices.remove(item);
                mListBookingServices.add(item);
                filterServices();
            }
        });
        TextView tvTitle = (TextView) serviceView.findViewById(android.R.id.text1);
        tvTitle.setText(item.getName());

        TextView tvDescription = (TextView) serviceView.findViewById(android.R.id.text2);
        // Second line shows the service's length in minutes.
        tvDescription.setText(getString(R.string.duration_minutes, item.getIntervalMinutes()));

        llServicesContainer.addView(serviceView);
        mAddedBookingServices.add(item);
        mListBookingServices.remove(item);

        filterServices();

    }

    /**
     * Search and its label show only while unchosen services remain. The no-data text appears when
     * the adapter holds only its header row, meaning the filter matched nothing. The chosen label
     * shows once at least one service is picked.
     */
    private void checkViewsVisibility() {
        if (!mListBookingServices.isEmpty()) {
            searchView.setVisibility(View.VISIBLE);
            tvServicesLabel.setVisibility(View.VISIBLE);
            if (mBookingServiceAdapter.getItemCount() == mBookingServiceAdapter.getHeadersCount()) {
                tvNoData.setVisibility(View.VISIBLE);
            } else {
                tvNoData.setVisibility(View.GONE);
            }
        } else {
            searchView.setVisibility(View.GONE);
            tvServicesLabel.setVisibility(View.GONE);
        }

        if (mAddedBookingServices.isEmpty()) {
            tvSelectedServicesLabel.setVisibility(View.GONE);
        } else {
            tvSelectedServicesLabel.setVisibility(View.VISIBLE);
        }
    }
}
