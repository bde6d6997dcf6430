/*
 * Adapter that shows each DiaryData as one row of the diary_list layout, with a date line and the
 * text on one line.
 */
package jp.fenroto.evenhead.diary;

import android.content.Context;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

/**
 * 日記リスト表示アダプター
 */
class DiaryListAdapter extends ArrayAdapter<DiaryData> {
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param diary 日記リスト
     */
    DiaryListAdapter(final Context context, final List<DiaryData> diary) {
        super(context, R.layout.diary_list, diary);
    }
    /**
     * オーバライド
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused; a new one is inflated only when none is passed in.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.diary_list, parent, false);
        }
        DiaryData data = getItem(position);
        // When there is no item, the view comes back without being filled in, so a recycled row
        // keeps whatever it showed before.
        if (data == null) {
            return convertView;
        }
        // The date line below is year/month/day with no zero padding. Calendar.MONTH counts from
        // 0, so 1 is added: MONTH 2 with DATE 7 shows as .../3/7.
        TextView date = (TextView)convertView.findViewById(R.id.txt_date);
        TextView summary = (TextView) convertView.findViewById(R.id.txt_summary);
        // 日付表示
        date.setText(data.m_date.get(Calendar.YEAR) + "/" + (data.m_date.get(Calendar.MONTH) + 1) + "/"
                + data.m_date.get(Calendar.DATE));
        // 内容表示
        summary.setTransformationMethod(SingleLineTransformationMethod.getInstance());
        // The single-line transformation is set before the text, so multi-line entries show as one
        // line in the list.
        summary.setText(data.m_str);

        return convertView;
    }
}
