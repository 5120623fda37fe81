/*
 * Carries a booking request as plain fields with no getters. The constructor fixes the start time,
 * then setRequest and setWidgetBookingData attach the nested device part and client part, each
 * filled through its own setters. Nothing in the class checks the values or reads them back.
 */
package com.lannoren.appmakerstorenative.gadgets.booking;

import com.lannoren.appmakerstorenative.data.realm.BookingService;

import java.util.List;

/**
 * Body of a booking request: the chosen start (month 1-based), the device and the client's data.
 */
public class BookingCreateJson {
    private int day;
    private int month;
    private int year;
    private int minutes;
    private int hour;
    /**
     * Stays null until setRequest is called; widgetBookingData likewise stays null until
     * setWidgetBookingData.
     */
    private Request request;
    private WidgetBookingData widgetBookingData;

    /**
     * The arguments run day, month, year, minutes, hour, so minutes come before hour: for 14:30
     * pass 30 and then 14.
     */
    public BookingCreateJson(int day, int month, int year, int minutes, int hour) {
        this.day = day;
        this.month = month;
        this.year = year;
        this.minutes = minutes;
        this.hour = hour;
    }

    public void setRequest(Request request) {
        this.request = request;
    }

    public void setWidgetBookingData(WidgetBookingData widgetBookingData) {
        this.widgetBookingData = widgetBookingData;
    }

    public static class Request {
        private String deviceUdid;

        public void setDeviceUdid(String deviceUdid) {
            this.deviceUdid = deviceUdid;
        }
    }

    public static class WidgetBookingData {
        /**
         * Boxed, so it stays null until setIsUrgent is called; the int setter autoboxes the value
         * it gets.
         */
        private Integer isUrgent;
        private List<BookingService> bookingServices;
        private String clientName;
        private String clientEmail;
        private String clientPhone;
        /**
         * The birth date parts are kept as strings, unlike the int fields of the start time.
         */
        private String clientBornYear;
        private String clientBornMonth;
        private String clientBornDay;
        private String clientText;

        public void setIsUrgent(int isUrgent) {
            this.isUrgent = isUrgent;
        }

        public void setBookingServices(List<BookingService> bookingServices) {
            this.bookingServices = bookingServices;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public void setClientEmail(String clientEmail) {
            this.clientEmail = clientEmail;
        }

        public void setClientPhone(String clientPhone) {
            this.clientPhone = clientPhone;
        }

        public void setClientBornYear(String clientBornYear) {
            this.clientBornYear = clientBornYear;
        }

        public void setClientBornMonth(String clientBornMonth) {
            this.clientBornMonth = clientBornMonth;
        }

        public void setClientBornDay(String clientBornDay) {
            this.clientBornDay = clientBornDay;
        }

        public void setClientText(String clientText) {
            this.clientText = clientText;
        }
    }
}
