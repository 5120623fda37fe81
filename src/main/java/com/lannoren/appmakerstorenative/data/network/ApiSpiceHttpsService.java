package com.lannoren.appmakerstorenative.data.network;

/**
 * Payment requests, kept in their own service so they never wait behind other requests.
 */
public class ApiSpiceHttpsService extends ApiSpiceService {
}
