package com.projeto.paulo.mysmarthealthcare;

/**
 * One medical exam of the day's events, fetched by nome and dataEvento: its fields, a row each.
 */
public class EcraExMedico extends FetchListFragment {

    public EcraExMedico() {
        super("fetch_exmedico.php");
    }

    public static EcraExMedico newInstance(String nome, String dataEvento) {
        EcraExMedico fragment = new EcraExMedico();
        fragment.setArguments(arguments("nome", nome, "dataEvento", dataEvento));
        return fragment;
    }
}
