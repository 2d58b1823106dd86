/*
 * Checks under Robolectric that the manifest's application class is AndromoApplication and that
 * Glide's manifest parsing finds GlideConfiguration among the modules it declares.
 */
package com.zenlavo.nonstop.EDM.music2018;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {
    @Test
    public void theManifestsApplicationStartsAndGlideFindsItsModule() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AndromoApplication);
        boolean found = false;
        // found stays true once any parsed module is a GlideConfiguration.
        for (GlideModule module : new ManifestParser(app).parse()) {
            found |= module instanceof GlideConfiguration;
        }
        assertTrue(found);
    }
}
