package app.di;

import inject.BindingFactory;
import inject.ProvisionChecks;

import com.flipboard.data.models.Magazine;

import java.util.List;

import kotlin.jvm.functions.Function0;

public final class MagazineListModule implements BindingFactory {
    /**
     * Callers get a function, not a list; they must invoke it to read magazines.
     */
    public static Function0<List<Magazine>> provide() {
        return ProvisionChecks.requireProvided(AppModule.instance.provideMagazineList());
    }
}
