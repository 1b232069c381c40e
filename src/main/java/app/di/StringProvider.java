package app.di;

import cn.c_2;
import cn.d_2;

/**
 * Each call reads AppModule.INSTANCE afresh; nothing is stored here.
 */
public final class StringProvider implements d_2<ms.a_2<String>> {
    public static ms.a_2<String> communityGuidelinesUrl() {
        return c_2.c(AppModule.INSTANCE.communityGuidelinesUrl());
    }

    @Override
    public ms.a_2<String> get() {
        return communityGuidelinesUrl();
    }
}
