package com.example.mirro.strangebets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.example.mirro.model.Record;
import com.example.mirro.utils.Filters;
import com.example.mirro.utils.RecordJSONSerializer;
import com.example.mirro.utils.StrangeFetcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Фрагмент главного экрана отображения списка сета
 */

public class MainFragment extends VisibleFragment {
    // константы имени файла хранения данных сета, тэгов логина и пароля
    public static final String FILENAME = "strange_bets.json";
    /**
     * These keys serve both as intent extras set by AuthFragment and as fragment argument keys in
     * newInstance.
     */
    public static final String EXTRA_LOGIN = "com.strangebets.login";
    public static final String EXTRA_PASSWORD = "com.strangebets.password";

    // Прогресс бар
    private ProgressBar mProgressBar;

    // текущие логин и пароль
    private String mLogin;
    private String mPassword;

    // период обновления и таймеры
    private long mTime = DateUtils.MINUTE_IN_MILLIS;
    private Timer mTimer;
    private TimerTask mTimerTask;

    // переменные RecyclerView
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerViewAdapter mAdapter;

    // получение контекста
    private Context mContext;

    // список по всем ставкам
    List<Record> mRecords;

    // список по всем ставкам отфильтрованным по статусу ставонных событий
    List<Record> mViewRecords;

    // чекбоксы настроечного меню об отображении событий на момент запуска
    private SharedPreferences mPreferences;
    private boolean mSoon;
    private boolean mLive;
    private boolean mFinished;

    // константы имени уведомлений, настроек
    public static final String PREF_SOON_ON = "soon_on";
    public static final String PREF_LIVE_ON = "live_on";
    public static final String PREF_FINISHED_ON = "finished_on";
    public static final String PREF_APPROVED = "approved";
    public static final String PREF_BETS = "selected_bets";
    public static final String PREF_BETS_ON = "selected_bets_on";

    public static MainFragment newInstance(String login, String password) {
        Bundle args = new Bundle();
        args.putString(EXTRA_LOGIN, login);
        args.putString(EXTRA_PASSWORD, password);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Конструктор
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // задаем логин и пароль из аргументов
        mLogin = getArguments().getString(EXTRA_LOGIN);
        mPassword = getArguments().getString(EXTRA_PASSWORD);

        // получаем контекст
        mContext = getActivity();

        // Starts empty, so sortRecords and onPause never get a null list before the first fetch.
        mRecords = new ArrayList<>();                 // инициализируем массив ставок со всеми ставками

        // создание экземпляра таймера для расчета времени между обновлениями
        mTimer = new Timer();
        // задаем дефолтные настройки из настроечного xml после первого запуска
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        //при запуске программы задаем значение чекбоксов настроечного меню
        mLive = mPreferences.getBoolean(PREF_LIVE_ON, true);
        mSoon = mPreferences.getBoolean(PREF_SOON_ON, true);
        mFinished = mPreferences.getBoolean(PREF_FINISHED_ON, true);
    }

    // Создание представления фрагмента
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // Присоединяем менеджеры recyclerview и адаптер
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        // Задаем фиксированный размер - оптимизация
        mRecyclerView.setHasFixedSize(true);
        // Границы
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext()));
        // LayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Прогрессбар
        mProgressBar = v.findViewById(R.id.recyclerProgressBar);
        // The bar stays visible until a fetch returns a non-empty list.
        mProgressBar.setVisibility(View.VISIBLE);
        return v;
    }

    // Создание меню в тулбаре
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Раздуваем верхнее меню
        inflater.inflate(R.menu.activity_menu, menu);

        // Чекбокс события: предстоящие
        MenuItem checkedSoon = menu.findItem(R.id.soon_on);
        checkedSoon.setChecked(mSoon);
        // Чекбокс события: в игре
        MenuItem checkedLive = menu.findItem(R.id.live_on);
        checkedLive.setChecked(mLive);
        // Чекбокс события: закончившиеся
        MenuItem checkedFinished = menu.findItem(R.id.finished_on);
        checkedFinished.setChecked(mFinished);
    }

    // Действия при нажатии кнопки в тулбаре
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        // Редактор настроек предпочтительных ставок
        SharedPreferences.Editor editor = mPreferences.edit();
        switch (item.getItemId()) {
            // Переход на настроечный экран
            case R.id.action_settings:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                res = true;
                break;
            // Чекбокс события: предстоящие
            case R.id.soon_on:
                // The flag is saved before sortRecords(). apply() updates the in-memory
                // preferences at once, so the rebuilt list sees the new value.
                mSoon = !mSoon;
                item.setChecked(mSoon);
                // Редактирование настроек чекбоксов
                mPreferences.edit().putBoolean(PREF_SOON_ON, mSoon).apply();
                // пересборка списка
                sortRecords();
                res = super.onOptionsItemSelected(item);
                break;
            // Чекбокс события: в игре
            case R.id.live_on:
                mLive = !mLive;
                item.setChecked(mLive);
                // Редактирование настроек чекбоксов
                mPreferences.edit().putBoolean(PREF_LIVE_ON, mLive).apply();
                // пересборка списка
                sortRecords();
                res = super.onOptionsItemSelected(item);
                break;
            // Чекбокс события: закончившиеся
            case R.id.finished_on:
                mFinished = !mFinished;
                item.setChecked(mFinished);
                // Редактирование настроек чекбоксов
                mPreferences.edit().putBoolean(PREF_FINISHED_ON, mFinished).apply();
                // пересборка списка
                sortRecords();
                res = super.onOptionsItemSelected(item);
                break;
            // Чекбоксы включения фильтрации по предпочитаемым ставкам.
            // Первый чекбокс выключает, второй включает
            case R.id.sort_of:
                // sort_of and sort_on act as a pair. The chosen item is checked, and PREF_BETS_ON
                // is false for sort_of and true for sort_on.
                item.setChecked(true);
                editor.putBoolean(PREF_BETS_ON, false);
                editor.apply();
                // пересборка списка
                sortRecords();
                res = true;
                break;
            case R.id.sort_on:
                item.setChecked(true);
                editor.putBoolean(PREF_BETS_ON, true);
                editor.apply();
                // пересборка списка
                sortRecords();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    // Проверка включенных чекбоксов при вызове тулбара
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Проверка значения фильтра по предпочитаемым птавкам
        boolean isSortOn = mPreferences.getBoolean(PREF_BETS_ON, false);
        // Проверка включения чекбоксов
        MenuItem sortOfItem = menu.findItem(R.id.sort_of);
        MenuItem sortOnItem = menu.findItem(R.id.sort_on);
        if (isSortOn) {
            sortOnItem.setChecked(true);
        } else {
            sortOfItem.setChecked(true);
        }
    }

    // Перезапуск таймера при выходе из спящего режима
    @Override
    public void onResume() {
        // Updates run only between onResume and onPause. Each resume triggers a fetch almost at
        // once.
        super.onResume();
        schedule(); // вызываем метод планировки произведения обновлений
    }

    // Остановка обновлений и сохранение записей при уходе в спящий режим
    @Override
    public void onPause() {
        // отменяем расписание обновлений
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        // Records are saved on every pause, after the update task is cancelled.
        saveNotifRecords(mRecords);

        super.onPause();
    }

    // Остановка потока таймера при уничтожении фрагмента
    @Override
    public void onDestroy() {
        mTimer.cancel();
        super.onDestroy();
    }

    // Задание расписания заданий обновлений
    private void schedule() {
        // отменяем старое расписание, задаем новое
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTime > 0) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {                                 // запускаем по таймеру новый дочерний поток
                    // run() executes on the Timer's thread. Each tick starts a new AsyncTask, so
                    // the fetch runs in the background and onPostExecute runs on the UI thread.
                    new FetchThread().execute();
                }
            };
            // Fixed-delay schedule: first run after 1 ms, then every mTime ms, e.g. every 60000
            // ms.
            mTimer.schedule(mTimerTask, 1, mTime);      // с первой задержкой 1 мс и периодом равным mTime
        }
    }
    public class FetchThread extends AsyncTask<Void, Void, ArrayList<Record>> {

        // метод для дочернего потока
        @Override
        protected ArrayList<Record> doInBackground(Void... params) {
            // получаем новый экземпляр класса получения данных, передавая нужные объекты, и список всех найденных ставок
            return new StrangeFetcher(mLogin, mPassword, getActivity()).fetchItems();
        }

        // метод после выполнения доч потока главного потока
        @Override
        protected void onPostExecute(ArrayList<Record> items) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // обработка фантомных пустых списков
            if ((items == null) || (items.isEmpty())) {
                return;
            }
            // The old list is emptied, and the new list replaces it as mRecords.
            mRecords.clear();
            mRecords = items;

            // Сборка списка
            sortRecords();
        }

    }

    // Метод сортировки списка проигрываемых ставок
    private void sortRecords() {
        // The filtered list is rebuilt on every call. The adapter is created once, with the first
        // filtered list, and later calls refill it through update().
        mViewRecords = Filters.filters(mContext, mRecords);
        if (mAdapter == null) {                                             // если адаптер еще не создан
            mAdapter = new RecyclerViewAdapter(mViewRecords, getActivity()); // создаем его
            mRecyclerView.setAdapter(mAdapter);                 // присоединяем к менеджеру
        } else {                                                            // иначе адаптер уже создан
            mAdapter.update(mViewRecords);                      // обновляем адаптер
        }
    }

    // Сохранение записей
    private void saveNotifRecords(List<Record> records) {
        // Any exception is printed and swallowed, so a failed save does not interrupt onPause.
        try {
            RecordJSONSerializer serializer = new RecordJSONSerializer(getActivity(), FILENAME);
            serializer.saveNotifRecords(records);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
