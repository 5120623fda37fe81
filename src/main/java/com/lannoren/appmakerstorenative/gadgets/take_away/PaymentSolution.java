package com.lannoren.appmakerstorenative.gadgets.take_away;

/**
 * A payment method of the order form: its alias and the name the spinner shows.
 */
class PaymentSolution {
    String alias;
    String name;

    @Override
    public String toString() {
        return name;
    }
}
