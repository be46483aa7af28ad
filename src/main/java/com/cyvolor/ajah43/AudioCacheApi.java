package com.cyvolor.ajah43;

/**
 * The download cache as the screens type their pending cache task (implemented by
 * AudioCacheService). The screens call the service directly, so it declares nothing more.
 */
public interface AudioCacheApi {
}
