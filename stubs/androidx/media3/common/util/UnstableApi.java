/*
 * Stand-in for androidx.media3.common.util.UnstableApi (Media3): marks the API that Media3 may
 * change between releases. (Media3 declares it as an androidx opt-in requirement checked by Lint;
 * no Lint runs here, so it is a plain marker.)
 */
package androidx.media3.common.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
public @interface UnstableApi {}
