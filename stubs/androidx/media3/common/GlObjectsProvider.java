/*
 * Stand-in for androidx.media3.common.GlObjectsProvider (Media3): the GL objects source handed
 * to each shader program with its input frames. The project's programs receive it and never call
 * it, so it declares nothing here.
 */
package androidx.media3.common;

public interface GlObjectsProvider {}
