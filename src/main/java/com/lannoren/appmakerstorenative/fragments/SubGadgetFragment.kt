/*
 * Builds a horizontal row of buttons, one per sub-gadget id passed in the arguments, and hides the
 * row when no button was made. newInstance packs the ids as a long array next to the screen's own
 * arguments; onCreateView reads them back, looks each one up in the realm and wires its button to
 * the hosting activity's OnGadgetFragmentInteractionListener.
 */
package com.lannoren.appmakerstorenative.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.lannoren.appmakerstorenative.BaseAppFragment
import com.lannoren.appmakerstorenative.data.realm.RealmGadget
import com.lannoren.appmakerstorenative.data.realm.RealmLong

/**
 * The strip of sub-gadgets under a gadget screen; a tap opens the sub-gadget.
 */
class SubGadgetFragment : BaseAppFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val strip = LinearLayout(activity)
        val ids = arguments?.getLongArray(ARG_SUBGADGET_IDS) ?: LongArray(0)
        for (id in ids) {
            // An id with no stored gadget gets no button; with ids 5 and 9 where only 5 is stored,
            // the strip holds one button and stays visible.
            val gadget = realm.where(RealmGadget::class.java).equalTo("id", id).findFirst() ?: continue
            val key = gadget.key
            val button = Button(activity)
            button.text = gadget.title
            // If the activity does not implement the listener, the tap does nothing.
            button.setOnClickListener { (activity as? OnGadgetFragmentInteractionListener)?.onNewGadgetSelected(key, id) }
            strip.addView(button)
        }
        val scroll = HorizontalScrollView(activity)
        scroll.addView(strip)
        scroll.visibility = if (strip.childCount > 0) View.VISIBLE else View.GONE
        return scroll
    }

    companion object {
        private const val ARG_SUBGADGET_IDS = "subgadget_ids"

        /**
         * Keeps the screen's arguments and adds the sub-gadget ids; no ids give an empty strip.
         */
        fun newInstance(args: Bundle?, subgadgetIds: List<RealmLong>?): Fragment {
            // Copying into a new bundle keeps the added id array out of the caller's bundle.
            val bundle = if (args != null) Bundle(args) else Bundle()
            bundle.putLongArray(ARG_SUBGADGET_IDS, subgadgetIds?.map { it.value }?.toLongArray() ?: LongArray(0))
            val fragment = SubGadgetFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
