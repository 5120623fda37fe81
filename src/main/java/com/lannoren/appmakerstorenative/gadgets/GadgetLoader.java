package com.lannoren.appmakerstorenative.gadgets;

import android.support.v4.app.Fragment;

import com.lannoren.appmakerstorenative.gadgets.information.InformationMainFragment;
import com.lannoren.appmakerstorenative.gadgets.form_editor.FormEditorMainFragment;
import com.lannoren.appmakerstorenative.gadgets.goods.GoodsMainFragment;
import com.lannoren.appmakerstorenative.gadgets.poi.PoiMainFragment;
import com.lannoren.appmakerstorenative.gadgets.promo.PromoMainFragment;
import com.lannoren.appmakerstorenative.gadgets.qrcode.QrcodeMainFragment;
import com.lannoren.appmakerstorenative.gadgets.take_away.TakeAwayMainFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a gadget key (as the server names it, like the gadget packages) to the fragment that shows
 * the gadget.
 */
public class GadgetLoader {

    private static final Map<String, Class<? extends Fragment>> FRAGMENTS = new HashMap<>();

    static {
        FRAGMENTS.put("take_away", TakeAwayMainFragment.class);
        FRAGMENTS.put("poi", PoiMainFragment.class);
        FRAGMENTS.put("promo", PromoMainFragment.class);
        FRAGMENTS.put("information", InformationMainFragment.class);
        FRAGMENTS.put("goods", GoodsMainFragment.class);
        FRAGMENTS.put("qrcode", QrcodeMainFragment.class);
        FRAGMENTS.put("form_editor", FormEditorMainFragment.class);
    }

    /**
     * An unknown key gives a name no class has, so instantiating it fails and the caller shows
     * "This gadget is not implemented yet".
     */
    public static String getFragmentNameByKey(String key) {
        Class<? extends Fragment> clazz = FRAGMENTS.get(key);
        return clazz != null ? clazz.getName() : String.valueOf(key);
    }
}
