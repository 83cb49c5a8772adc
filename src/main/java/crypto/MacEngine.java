/*
 * Keyed MAC abstraction used by Pbkdf2Generator: key it with init, then call doFinal and
 * getMacLength.
 */
package crypto;

interface MacEngine {
    // MessageAuthenticationCode 生成の初期化
    void init(byte[] key);

    // HMACを計算する
    // sourceBytesが指定された場合、初期化時に指定された鍵によるHMACを計算して返す。
    // sourceBytesがnullの場合、それまで処理したデータによるHMACを計算して返す(HMACによるストリーミング)。
    byte[] doFinal(byte[] sourceBytes);

    // 計算結果のダイジェスト値の長さを返す
    int getMacLength();
}
