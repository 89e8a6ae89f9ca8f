package com.projeto.paulo.mysmarthealthcare;

/**
 * One consulta of the day's events, fetched by nome and dataEvento: its fields, a row each.
 */
public class EcraConsulta extends FetchListFragment {

    public EcraConsulta() {
        super("fetch_consulta.php");
    }

    public static EcraConsulta newInstance(String nome, String dataEvento) {
        EcraConsulta fragment = new EcraConsulta();
        fragment.setArguments(arguments("nome", nome, "dataEvento", dataEvento));
        return fragment;
    }
}
