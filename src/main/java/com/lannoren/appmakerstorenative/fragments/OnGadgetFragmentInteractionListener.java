package com.lannoren.appmakerstorenative.fragments;

/**
 * Host of gadget screens: opens a gadget by its key.
 */
public interface OnGadgetFragmentInteractionListener {
    void onNewGadgetSelected(String fragmentKey, long gadgetId);
}
