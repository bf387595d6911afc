/*
 * Stand-in for androidx.annotation-experimental's OptIn (served only as an Android archive): marks
 * a use of an API that needs opting in, such as Media3's UnstableApi.
 */
package androidx.annotation

import kotlin.reflect.KClass

@Retention(AnnotationRetention.BINARY)
annotation class OptIn(vararg val markerClass: KClass<out Annotation>)
