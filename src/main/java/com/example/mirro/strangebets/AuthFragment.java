package com.example.mirro.strangebets;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.mirro.utils.StrangeFetcher;

/**
 * Фрагмент, реализующий проверку авторизации на сервере
 */

public class AuthFragment extends Fragment implements View.OnClickListener {
    // редактируемые поля логина и пароля, текстовое поле ошибки, чекбокс, прогрессбар
    private EditText mEditLogin;
    private EditText mEditPassword;
    private TextView mErrorAuth;
    private CheckBox mKeepPass;
    private ProgressBar mProgressBar;

    // текущие логин и пароль
    private String mLogin;
    private String mPassword;

    private SharedPreferences mPreferences;

    /**
     * IS_KEEP_PASS and PREF_KEEP_PASS are separate keys. A checkbox click writes PREF_KEEP_PASS,
     * and a login attempt writes IS_KEEP_PASS. The checkbox state on start is read only from
     * PREF_KEEP_PASS.
     */
    public static final String IS_KEEP_PASS = "isKeepPass";
    public static final String PREF_KEEP_PASS = "prefKeepPass";
    public static final String PREF_LOGIN = "prefLogin";
    public static final String PREF_PASSWORD = "prefPassword";

    // Конструктор фрагмента
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // задаем для полей логина и пароля соответсвующие значения из настроек
        mLogin = mPreferences.getString(PREF_LOGIN, "");
        mPassword = mPreferences.getString(PREF_PASSWORD, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_authorization, container, false);

        // Логин и пароль
        mEditLogin = v.findViewById(R.id.login);
        mEditLogin.setText(mLogin);
        mEditPassword = v.findViewById(R.id.password);
        mEditPassword.setText(mPassword);

        // Чекбокс
        mKeepPass = v.findViewById(R.id.checkbox_keep_pass);
        mKeepPass.setChecked(mPreferences.getBoolean(PREF_KEEP_PASS, false));          // при загрузке фрагмента задаем состояние, сохраненное в настройках
        mKeepPass.setOnClickListener(this);

        // Поле вывода ошибки
        mErrorAuth = v.findViewById(R.id.error_auth);

        // Прогрессбар
        mProgressBar = v.findViewById(R.id.authProgressBar);

        // Кнопка Авторизации
        Button authorization = v.findViewById(R.id.authorization);
        authorization.setOnClickListener(this);

        return v;
    }

    // Обработчик нажатий на чекбокс или кнопку авторизации
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.checkbox_keep_pass:     // изменение состояния чекбокса
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                mPreferences.edit()
                    .putBoolean(PREF_KEEP_PASS, mKeepPass.isChecked()).apply();     // меняем значение в настройках
                break;
            case R.id.authorization:    // нажатие кнопки авторизации
                // делаем видимым прогрессбар, невидимым ошибку
                mProgressBar.setVisibility(View.VISIBLE);
                mErrorAuth.setVisibility(View.INVISIBLE);

                // берем логин и пароль из полей ввода
                mLogin = mEditLogin.getText().toString();
                mPassword = mEditPassword.getText().toString();

                // With the box unchecked, the stored password is cleared but the login is kept.
                // The next start shows the login with an empty password.
                if (mKeepPass.isChecked()) {    // если чекбокс стоит, сохраняем логин и пароль, а также состояние чекбокса в настройках
                    mPreferences.edit()
                            .putString(PREF_LOGIN, mLogin)
                            .putString(PREF_PASSWORD, mPassword)
                            .putBoolean(IS_KEEP_PASS, true).apply();
                } else {    // если чекбокс не стоит, в настройках сохраняем только логин, все остальное сбрасываем
                    mPreferences.edit()
                            .putString(PREF_LOGIN, mLogin)
                            .putString(PREF_PASSWORD, "")
                            .putBoolean(IS_KEEP_PASS, false).apply();
                }

                // проверяем авторизацию
                checkAuthorization();
                break;
        }
    }

    // Проверка доступности сети
    private boolean isNetworkAvailableAndConnected() {
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected().
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        return isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();
    }

    // Запуск потока проверки авторизации
    private void checkAuthorization() {
        // The progress bar shown in onClick must be hidden on every path. This branch hides it
        // without a network, and AuthThread hides it once the request ends.
        if (isNetworkAvailableAndConnected()) {
            new AuthThread().execute();     // если сеть доступна и подключена, запускаем поток
        } else {    // иначе скрываем прогрессбар и выводим соответствующую ошибку
            mProgressBar.setVisibility(View.INVISIBLE);
            mErrorAuth.setText(R.string.network_error);
            mErrorAuth.setVisibility(View.VISIBLE);
        }
    }

    // Запуск основной программы в случае успешной авторизации
    private void startMainActivity() {
        // These extras use the keys that MainFragment also uses for its arguments in newInstance.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra(MainFragment.EXTRA_LOGIN, mLogin);      // добавляем в интент логин и пароль для дальнейшей работы
        intent.putExtra(MainFragment.EXTRA_PASSWORD, mPassword);
        startActivity(intent);
    }

    // Класс дочернего асинхронного потока проверки авторизации на сервере
    private class AuthThread extends AsyncTask<Void, Void, String>{
        // Действия выполняемые в дочернем потоке
        @Override
        protected String doInBackground(Void... arg) {
            // Runs off the UI thread and reads mLogin and mPassword as they are at that moment.
            return new StrangeFetcher(mLogin, mPassword).checkAuth();
        }
        // Действия выполняемые по окончании работы дочернего потока
        @Override
        protected void onPostExecute(String auth) {
            /*
             * Результатом работы дочернего потока является строка.
             * Текстовое поле auth принимает текстовое значение ответа сервера.
             * Если связь прервалась, auth равен null, кроме этого,
             * в условиях присутствуют ошибки запроса.
             */

            mProgressBar.setVisibility(View.INVISIBLE);     // убираем прогрессбар
            if (!isAdded())     // фрагмент уже отсоединен (поворот, уход с экрана): ответ не нужен
                return;

            // формируем ошибку, в зависимости от вариантов поступившего ответа сервера
            if (auth == null) {
                mErrorAuth.setText(R.string.conn_error);
                mErrorAuth.setVisibility(View.VISIBLE);
            } else {
                if (auth.equals(StrangeFetcher.AUTH_ERROR)) {
                    mErrorAuth.setText(R.string.auth_error);
                    mErrorAuth.setVisibility(View.VISIBLE);
                } else if (auth.equals(StrangeFetcher.CONN_ERROR)) {
                    mErrorAuth.setText(R.string.conn_error);
                    mErrorAuth.setVisibility(View.VISIBLE);
                } else if (auth.equals(StrangeFetcher.AUTH_COMPLETE)) {
                    startMainActivity();
                    // Finishing the host activity keeps Back from returning to the login screen.
                    getActivity().finish();
                } else {
                    mErrorAuth.setText(getString(R.string.license_error) + " " + auth);
                    mErrorAuth.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
