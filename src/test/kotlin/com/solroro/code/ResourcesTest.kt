/*
 * Checks under Robolectric that each static int field in every nested class of R resolves through
 * the app's Resources to a resource of the same type and name, and that more than 50 fields were
 * checked.
 */
package com.solroro.code

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.lang.reflect.Modifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    /** The hand-written R must match the ids the build pins in res/values/public.xml. */
    @Test
    fun everyFieldOfRResolvesToItsName() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        var count = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType }) {
                val name = res.getResourceName(field.getInt(null))
                // getResourceName gives package:type/entry, and field names cannot hold dots, so
                // dots in the entry are turned into underscores before comparing; an entry a.b
                // must match field a_b.
                assertEquals("com.solroro.code:${type.simpleName}/${field.name}", name.substringBefore(':') + ":" + name.substringAfter(':').replace('.', '_'))
                count++
            }
        }
        assertTrue(count > 50)
    }
}
