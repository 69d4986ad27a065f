package com.example.mirro.strangebets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mirro.model.Record;

import java.util.List;

// Адаптер RecyclerView
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    // константа для логов
    private static final String TAG = "RecyclerViewAdapter";

    // массивы
    private List<Record> mRecords;  // список, откуда адаптер берет информацию о ставках

    // текущий контекст
    private Context mContext;

    // конструктор
    RecyclerViewAdapter(List<Record> recs, Context context) {
        // Keeps the given list itself, not a copy. update() clears and refills that same object,
        // which changes the caller's list too.
        mRecords = recs;
        mContext = context;
    }

    // Создание VIEW HOLDER
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item, viewGroup, false);
        return new ViewHolder(v);
    }

    // Данные для каждого VIEW HOLDER
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Holders are reused, so every view in the row must be set here, or it keeps the previous
        // record's data.
        Record record = mRecords.get(i);
        // заносим все строковые данные в плитку
        viewHolder.bindRecord(record);
        viewHolder.mTime.setText(record.getTime());
        viewHolder.mHome.setText(record.getHome());
        viewHolder.mAway.setText(record.getAway());
        viewHolder.mScore.setText(record.getScore());
        viewHolder.mSum.setText(record.getSum());
        viewHolder.mBet.setText(record.getBet());
        viewHolder.mODDS.setText(record.getODDS());
        // Null PR or KPR is printed as "null" through string concatenation.
        viewHolder.mPR.setText("PR=" + record.getPR() + "(" + record.getKPR() + ")");
        viewHolder.mCount.setText("Count=" + record.getCount());
        // задаем цвет шрифту PR исходя из его значения и показателя доминанты
        if ((record.getPR() != null) && (record.getKPR() != null)) {
            if (Integer.valueOf(record.getPR()) >= Integer.valueOf(record.getKPR())) {
                viewHolder.mPR.setTextColor(mContext.getResources().getColor(R.color.colorPRgreen));
            } else if (Integer.valueOf(record.getPR()) < Integer.valueOf(record.getKPR())) {
                viewHolder.mPR.setTextColor(mContext.getResources().getColor(R.color.colorPRred));
            }
        } else {
            viewHolder.mPR.setTextColor(mContext.getResources().getColor(R.color.colorPRprim));
        }

        // задаем иконку в зависимости от типа события(скоро/в игре/закончилось)
        switch (record.getStatus()) {
            case "SOON":
                viewHolder.mStatus.setImageResource(R.mipmap.ic_soon);
                break;
            case "LIVE":
                viewHolder.mStatus.setImageResource(R.mipmap.ic_live);
                break;
            case "FINISHED":
                viewHolder.mStatus.setImageResource(R.mipmap.ic_finish);
                break;
        }

        // находим картинку флага по имени региона
        // и обеспечиваем ошибкуустраняющую защиту
        int flagID = mContext.getResources().getIdentifier(record.getRegion(), "drawable", mContext.getPackageName());
        if (flagID == 0) {
            Log.d(TAG, "Не найден флаг для " + record.getRegion());
            viewHolder.mFlag.setImageResource(R.drawable.none);
        } else {
            // иначе задаем флаг в соответствии с id картинки
            viewHolder.mFlag.setImageResource(flagID);
        }
    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    // передача заново собранного списка ставок
    void update(List<Record> list) {
        // если список существует и инициализирован
        if (mRecords != null) {
            // стираем его содержимое и добавляем новое
            mRecords.clear();
            mRecords.addAll(list);
        } else {    // иначе просто инициализруем его
            mRecords = list;
        }
        // уведомляем о новых данных
        notifyDataSetChanged();
    }

    // внутренний класс - View Holder
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // передаваемая ставка
        private Record mRecord;

        // данные, исходящие от события
        private TextView mTime;
        private TextView mHome;
        private TextView mAway;
        private TextView mScore;

        // данные от ставки
        private ImageView mFlag;
        private ImageView mStatus;
        private TextView mSum;
        private TextView mBet;
        private TextView mODDS;

        // вырожденные поля
        private TextView mPR;
        private TextView mCount;

        // конструктор
        ViewHolder(View v) {
            super(v);
            // получаем доступ из списка к объектам вью
            mTime = v.findViewById(R.id.match_time);
            mHome = v.findViewById(R.id.home_team);
            mAway = v.findViewById(R.id.away_team);
            mScore = v.findViewById(R.id.score);
            mStatus = v.findViewById(R.id.status);
            mFlag = v.findViewById(R.id.flag);
            // на флаг назначаем обработчик нажатий
            mFlag.setOnClickListener(this);
            mSum = v.findViewById(R.id.summ);
            mBet = v.findViewById(R.id.bet);
            mODDS = v.findViewById(R.id.odd);
            mPR = v.findViewById(R.id.pr);
            mCount = v.findViewById(R.id.count);
        }

        // получение полученной ставки
        void bindRecord(Record record) {
            mRecord = record;
        }

        @Override
        public void onClick(View v) {
            // обработчик нажатий на флаги: показываем название лиги
            Toast.makeText(mContext, mRecord.getLigue(), Toast.LENGTH_SHORT).show();
        }
    }
}
