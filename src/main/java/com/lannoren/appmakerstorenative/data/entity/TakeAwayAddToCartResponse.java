package com.lannoren.appmakerstorenative.data.entity;

/**
 * How many pieces the server really added or removed; 0 means the change was refused.
 */
public class TakeAwayAddToCartResponse {
    public int itemsAdded;
    public int itemsRemoved;
}
