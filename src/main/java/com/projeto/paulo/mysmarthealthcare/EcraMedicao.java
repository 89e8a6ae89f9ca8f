package com.projeto.paulo.mysmarthealthcare;

/**
 * One measurement of the day's events, fetched by nome and id: its fields, a row each.
 */
public class EcraMedicao extends FetchListFragment {

    public EcraMedicao() {
        super("fetch_medicao.php");
    }

    public static EcraMedicao newInstance(String nome, String id) {
        EcraMedicao fragment = new EcraMedicao();
        fragment.setArguments(arguments("nome", nome, "id", id));
        return fragment;
    }
}
