/*
 * Builds CallControl instances for createInstance; subclasses override newCallControl to return an
 * extended CallControl.
 */
package app.zaldavan;

import android.content.Context;

/**
 * CallControlインスタンス生成のためのクラス
 * <pre>
 *   CallControlインスタンス（= 拡張版クラス）を生成する
 *   際の処理を変化させたい場合、本クラスを継承すること。
 * </pre>
 */
public class CallControlFactory {

	public CallControl create(Context context, boolean autoConnect) {
		return newCallControl( context, autoConnect );
	}

	protected CallControl newCallControl( Context context, boolean autoConnect ) {
		return new CallControl( context, autoConnect );
	}

}
