package Helpers;

public class TreeUserData {
    /**
     * Class to be able to add data to a treenode
     */
    public int status;
    public String nodename;
    public String info;

    public TreeUserData(String name, int nodestatus, String aditionalinfo){
        status = nodestatus;
        nodename = name;
        info = aditionalinfo;
    }
    /**
     * Returns only nodename, so status and info never appear in the text.
     */
    @Override
    public String toString(){
        return nodename;
    }

}
