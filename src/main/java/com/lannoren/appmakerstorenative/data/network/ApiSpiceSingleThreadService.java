package com.lannoren.appmakerstorenative.data.network;

/**
 * One worker: its requests (cart changes) run one after another, in order.
 */
public class ApiSpiceSingleThreadService extends ApiSpiceService {

    @Override
    public int getThreadCount() {
        return 1;
    }
}
