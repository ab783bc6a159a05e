package tasks;

/**
 * Posts the values of one tree to the red heart risk web service and returns the numbers in its
 * answer (p1 to p4). Every failure is thrown, so ReadHeartTask can try again.
 */
public class RedHeartRiskClient {

    private final String baseURL = tools.WPProperties.getValue("web.url.redheartrisk", "https://ws.forestry.example/ws/RedHeartRisk/");
    /**
     * The read timeout is in milliseconds and 120000 is two minutes. No connect timeout is set.
     */
    private final int readTO = 120000;

    /**
     * The body is form encoded, for example
     * "age=120.0&dbh=45.0&length=28.5&hnn=300.0&soi=2&moi=3&nut=4".
     * Throws when the answer carries a soapenv:Reason fault.
     */
    public double[] getRisk0(double age, double dbh, double length, double hnn, int soi, int moi, int nut) throws Exception {
        StringBuilder sb = new StringBuilder();
        String urlString = baseURL + "getRisk";

        sb.append("age=");
        sb.append(age);
        sb.append("&dbh=");
        sb.append(dbh);
        sb.append("&length=");
        sb.append(length);
        sb.append("&hnn=");
        sb.append(hnn);
        sb.append("&soi=");
        sb.append(soi);
        sb.append("&moi=");
        sb.append(moi);
        sb.append("&nut=");
        sb.append(nut);

        return webservice.BiomassServiceClient.postForValues(urlString, sb.toString(), readTO);
    }
}
