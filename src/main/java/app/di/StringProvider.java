/*
 * Supplies the community-guidelines URL function from AppModule for CommentaryViewModel,
 * statically or through get(), and checkNotNullFromProvides rejects a null result.
 */
package app.di;

import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StringProvider implements Provider<kotlin.jvm.functions.Function0<String>> {
    public static kotlin.jvm.functions.Function0<String> communityGuidelinesUrl() {
        return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideCommunityGuidelinesUrl());
    }

    @Override
    public kotlin.jvm.functions.Function0<String> get() {
        return communityGuidelinesUrl();
    }
}
