/*
 * Stand-in for the outside height calibration web service client used by the stand-factory
 * plug-ins. Only the members the plug-ins call; part 1 fits a height curve to the measured trees
 * of a species and layer and returns its parameters, part 2 returns the heights of further trees
 * from them. Both POST to <URL>getTreeHeightCalibPart1/2 (served by
 * webservice.stub.WebServiceStandIn).
 */
package nwfva.ws.treeheightcalibclient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

public class TreeHeightCalibClient {

    private String url;
    private String authorization;

    /** Base address, ending with a slash; the operation name is appended. */
    public void setURL(String url) {
        this.url = url;
    }

    /** Sent as HTTP basic authentication with every request. */
    public void setAuthentication(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Height curve parameters fitted to the trees with measured height. */
    public double[] getTreeHeightCalibPart10(String stpm, int layer, int year, int species, int[] record, int[] age, double[] height, double[] dbh) throws Exception {
        return call("getTreeHeightCalibPart1", stpm, layer, year, species, record, age, dbh, "&height=" + join(height));
    }

    /** Heights of the trees from the parameters of part 1, in the order of dbh. */
    public double[] getTreeHeightCalibPart20(String stpm, int layer, int year, int species, int[] record, int[] age, double[] dbh, double[] blup) throws Exception {
        return call("getTreeHeightCalibPart2", stpm, layer, year, species, record, age, dbh, "&blup=" + join(blup));
    }

    private double[] call(String op, String stpm, int layer, int year, int species, int[] record, int[] age, double[] dbh, String more) throws Exception {
        String form = "stpm=" + URLEncoder.encode(stpm, StandardCharsets.UTF_8) + "&layer=" + layer + "&year=" + year
                + "&species=" + species + "&record=" + join(Arrays.stream(record).asDoubleStream().toArray())
                + "&age=" + join(Arrays.stream(age).asDoubleStream().toArray()) + "&dbh=" + join(dbh) + more;
        return Arrays.stream(nwfva.ws.treeheightclient.TreeHeightClient.post(url + op, form, authorization))
                .mapToDouble(Double::parseDouble).toArray();
    }

    private static String join(double[] values) {
        return Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(","));
    }
}
