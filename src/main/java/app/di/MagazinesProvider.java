package app.di;

import cn.c_2;
import cn.d_2;

import com.flipboard.data.models.Magazine;

import java.util.List;

/**
 * get() and contributorMagazines() reread AppModule.INSTANCE on every call; no list is kept.
 */
public final class MagazinesProvider implements d_2<ms.a_2<List<Magazine>>> {
    public static ms.a_2<List<Magazine>> contributorMagazines() {
        return c_2.c(AppModule.INSTANCE.contributorMagazines());
    }

    @Override
    public ms.a_2<List<Magazine>> get() {
        return contributorMagazines();
    }
}
