package app.status;

public enum OperationResult {
    SUCCESSFUL, // 成功
    REREGISTER, // 再登録する
    CANCELLED, // キャンセル
    ALREADY_SELECTED // すでに選択済み
}
