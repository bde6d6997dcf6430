package jp.fenroto.evenhead.diary;

/**
 * チェック用日記データクラス
 */
class ChkDiaryData extends DiaryData {
    private final int m_id;
    /**
     * コンストラクタ
     *
     * @param id ID
     */
    ChkDiaryData(final int id) {
        m_id = id;
    }
    /**
     * equals()のオーバーライド(日記データの比較に使用する)
     *
     * @param obj 比較対象
     * @return 同一であるとき true
     */
    @Override
    public boolean equals(final Object obj) {
        // Only a plain DiaryData with the same ID matches; a subclass instance, including another
        // ChkDiaryData, never does, and a null argument throws.
        return obj.getClass() == DiaryData.class && ((DiaryData)obj).m_id == m_id;
    }
}
