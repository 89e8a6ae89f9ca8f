package com.projeto.paulo.mysmarthealthcare;

/**
 * One medication of the day's events, fetched by nome and id: its fields, a row each.
 */
public class EcraMedicamento extends FetchListFragment {

    public EcraMedicamento() {
        super("fetch_medicamento.php");
    }

    public static EcraMedicamento newInstance(String nome, String id) {
        EcraMedicamento fragment = new EcraMedicamento();
        fragment.setArguments(arguments("nome", nome, "id", id));
        return fragment;
    }
}
