package jp.co.fenrovex.oip.android.opal.printer.settings;

import java.util.List;

/**
 * プリンタの設定値を取得するクラス
 * 表示可能なリストと、現在の選択値をこの実装を使って取得する。
 */
public interface SettingsSource {

    /**
     * 取り出す。
     *
     * @param key 設定項目
     * @return 設定アイテムのリスト
     */
    List getContents(String key);

    /**
     * 現在値を取り出す。
     *
     * @param key 設定項目
     * @return 設定アイテム文字列
     */
    String getValue(String key);
}
