/*
 * Factory whose id picks what get returns: id 0 yields PerfConfig.get() and any other id yields
 * the owner's stats provider, each checked non-null by DontSellResult.requireNonNull before it is
 * returned.
 */
package app.di;

import db.Provider;

import inject.Factory;

import perf.config.PerfConfig;

import stats.StatsService;

import util.DontSellResult;

public final class DependencySupplier implements Factory {
    public final int id;
    public final Dependencies owner;

    public DependencySupplier(Dependencies owner, int id) {
        this.id = id;
        this.owner = owner;
    }

    @Override
    public Object get() {
        switch (this.id) {
            case 0:
                // Dereferencing owner makes a null owner fail here, even though this case does not
                // use it.
                this.owner.getClass();
                PerfConfig perfConfig = PerfConfig.get();
                DontSellResult.requireNonNull(perfConfig);
                return perfConfig;
            default:
                Provider<StatsService> provider = this.owner.statsProvider;
                DontSellResult.requireNonNull(provider);
                return provider;
        }
    }
}
