/*
 * Holds four final references fixed at construction: an engine, a config source, and providers for
 * remote config and stats. DependencySupplier reads the stats provider from it.
 */
package app.di;

import app.remoteconfig.RemoteConfig;

import core.FirebaseApp;

import db.Provider;

import settings.ConfigSource;

import stats.StatsService;

public final class Dependencies {
    public final FirebaseApp engine;
    public final ConfigSource config;
    public final Provider<RemoteConfig> pageCacheProvider;
    public final Provider<StatsService> statsProvider;

    public Dependencies(FirebaseApp engine, ConfigSource config, Provider<RemoteConfig> pageCacheProvider, Provider<StatsService> statsProvider) {
        this.engine = engine;
        this.config = config;
        this.pageCacheProvider = pageCacheProvider;
        this.statsProvider = statsProvider;
    }
}
