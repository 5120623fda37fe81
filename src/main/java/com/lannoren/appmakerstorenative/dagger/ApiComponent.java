/*
 * Dagger component that exposes the singleton LannorenApi built by ApiModule.
 */
package com.lannoren.appmakerstorenative.dagger;

import com.lannoren.appmakerstorenative.data.network.LannorenApi;

import javax.inject.Singleton;

import dagger.Component;

@Singleton
@Component(modules = ApiModule.class)
public interface ApiComponent {

    LannorenApi getApi();
}
