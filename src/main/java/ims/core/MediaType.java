/*
 * Maps a media kind string to a code, ignoring case; null or any other text gives 0.
 */
package ims.core;

/**
 * メディアタイプ定数
 */
public final class MediaType {

    /**
     *確定したメディアタイプを返却します。
     *
     * @param kind メディアの種別(audio/video)
     * @return 1/2/0(undefined)
     */
    public static final int parseMediaType(String kind){
        if("audio".equalsIgnoreCase(kind)){
            return 1;
        }
        else if("video".equalsIgnoreCase(kind)){
            return 2;
        }

        return 0;
    }
}
