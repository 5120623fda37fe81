package com.lannoren.appmakerstorenative.data.entity;

import java.util.List;

/**
 * The session's carts of every take-away gadget, as the promo gadget shows them.
 */
public class PromoCarts {
    private List<TakeAwayOrder> carts;

    public List<TakeAwayOrder> getCarts() {
        return carts;
    }
}
