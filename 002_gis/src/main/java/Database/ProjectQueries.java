/*
 * Manages a project's variants in a JDBC database. Each variant is a group of tables sharing one
 * suffix, and it counts as present only when both its st_ and tr_ tables exist; a variantstree
 * table stores each variant's name, parent, tree order, status and info text. setConnection,
 * called directly or through the one-argument constructor, must run before any other method,
 * because it builds the BasicQueries helper that all table-level work goes through. Clone, rename
 * and delete change the tables first and then bring the variantstree rows in line.
 * makeTreeModelFromDB reads the top-level rows and recursively hangs their children under a fixed
 * project, database, metadata and variants skeleton for a Swing tree.
 */
package Database;

import Helpers.TreeUserData;

import WASIM.WASIM_2;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

public class ProjectQueries {

    private Connection dbcon;
    /**
     * Built from dbcon in setConnection and null until then, so an object made with the
     * no-argument constructor fails in most methods until a connection is set.
     */
    private BasicQueries bq;

    public ProjectQueries() {
    }

    public ProjectQueries(Connection con) {
        setConnection(con);
    }

    /**
     * Being final, it cannot be overridden, so the call from the constructor always runs this
     * body. The helper is rebuilt on each call so it never keeps working on an earlier connection.
     */
    public final void setConnection(Connection con) {
        dbcon = con;
        bq = new BasicQueries(dbcon);
    }

    public Connection getConnection() {
        return dbcon;
    }

    /**
     * Does nothing when the source variant is missing or the target name is already taken; both
     * checks pass a retry delay of 0, so each is a single lookup. The st_ and tr_ tables are
     * always copied, while wasim_, log_ and ai_ are copied only when the source has them, and
     * every copy gets an index on id.
     */
    public void cloneVariant(String variant, String newvariant) {

        if (existsVariant(variant, 0)) {
            if (!existsVariant(newvariant, 0)) {

                bq.cloneTable("st_" + variant, "st_" + newvariant);
                bq.createSimpleIndex("st_" + newvariant, "id");
                bq.cloneTable("tr_" + variant, "tr_" + newvariant);
                bq.createSimpleIndex("tr_" + newvariant, "id");

                if (bq.existsTable("wasim_" + variant)) {
                    bq.cloneTable("wasim_" + variant, "wasim_" + newvariant);
                    bq.createSimpleIndex("wasim_" + newvariant, "id");
                }
                
                if (bq.existsTable("log_" + variant)) {
                    bq.cloneTable("log_" + variant, "log_" + newvariant);
                    bq.createSimpleIndex("log_" + newvariant, "id");
                }
                
                if (bq.existsTable("ai_" + variant)) {
                    bq.cloneTable("ai_" + variant, "ai_" + newvariant);
                    bq.createSimpleIndex("ai_" + newvariant, "id");
                }

                // The new node takes the source's parent, order and status, so it sits beside the
                // source in the tree, and its info records the source name. The getNode* lookups
                // lower-case the name, matching how addNode stores names.
                addNode(newvariant, getNodeParent(variant), getNodeOrder(variant), getNodeStatus(variant), "clone of " + variant);
            }
        }
    }

    /**
     * The flags are independent. vt creates variantstree if it is absent (makeTableVariantsTree
     * checks for it itself), md and cp create the shared metadata and cp_all tables only when
     * missing, and ai adds this variant's add-indices table. The stand and tree tables are created
     * on every call through a fresh DefaultStandQueries bound to the same connection.
     */
    public void createVariant(boolean vt, boolean md, String name, boolean cp, boolean ai) {

        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(dbcon);
        if (vt) {
            makeTableVariantsTree();
        }

        if (md) {
            if (!bq.existsTable("metadata")) {
                sq.makeTableMetadata(true);
            }
        }

        sq.makeTableStands(name);
        sq.makeTableTrees(name);

        if (cp) {
            if (!bq.existsTable("cp_all")) {
                sq.makeTableCPs();
            }
        }
        if (ai) {
            sq.makeTableAddIndices(name);
        }

    }

    /**
     * Returns true only when the old name exists, the new one does not (each checked with a 100 ms
     * retry) and the renaming and the variantstree updates raised no SQLException. Any other
     * outcome returns false.
     */
    public boolean renameVariant(String oldname, String newname) {

        if (existsVariant(oldname, 100)) {
            if (!existsVariant(newname, 100)) {
                try {
                    
                    // bei MSAccess werden die Tabellen kopiert statt umbenannt
                    if(dbcon.getMetaData().getDatabaseProductName().toLowerCase().contains("access")) {
                        // When the product name contains "access", each table is rebuilt under the
                        // new name, its rows are copied with INSERT ... SELECT, an id index is
                        // added, and the old tables are then dropped. Every other database takes
                        // the ALTER TABLE RENAME branch below.
                        DefaultStandQueries sq2 = new DefaultStandQueries();
                        sq2.setConnection(dbcon);
                        sq2.makeTableStands(newname);
                        sq2.makeTableTrees(newname);
                        this.bq.executeSQL("INSERT INTO tr_" + newname + " SELECT * from tr_" + oldname);
                        bq.createSimpleIndex("tr_" + newname, "id");
                        this.bq.executeSQL("INSERT INTO st_" + newname + " SELECT * from st_" + oldname);
                        bq.createSimpleIndex("st_" + newname, "id");
                        if (bq.existsTable("wasim_" + oldname)) {
                            // The WASIM_2 instance is built with null arguments and used only to
                            // create the wasim_ table for the new name before the rows are copied
                            // into it.
                            WASIM_2 ws2 = new WASIM_2(this.bq,null,null);
                            ws2.makeTableWASIM(newname);
                            this.bq.executeSQL("INSERT INTO wasim_" + newname + " SELECT * from wasim_" + oldname);
                            bq.createSimpleIndex("wasim_" + newname, "id");
                        }
                        if (bq.existsTable("log_" + oldname)) {
                            sq2.makeTableLogs("log_" + newname);
                            this.bq.executeSQL("INSERT INTO log_" + newname + " SELECT * from log_" + oldname);
                            bq.createSimpleIndex("log_" + newname, "id");
                        }
                        if (bq.existsTable("ai_" + oldname)) {
                            sq2.makeTableLogs("ai_" + newname);
                            this.bq.executeSQL("INSERT INTO ai_" + newname + " SELECT * from ai_" + oldname);
                            bq.createSimpleIndex("ai_" + newname, "id");
                        }
                        if (bq.existsTable("iv_" + oldname)) {
                            sq2.makeTableLogs("iv_" + newname);
                            this.bq.executeSQL("INSERT INTO iv_" + newname + " SELECT * from iv_" + oldname);
                            bq.createSimpleIndex("iv_" + newname, "id");
                        }
                        if (bq.existsTable("nc_" + oldname)) {
                            sq2.makeTableLogs("nc_" + newname);
                            this.bq.executeSQL("INSERT INTO nc_" + newname + " SELECT * from nc_" + oldname);
                            bq.createSimpleIndex("nc_" + newname, "id");
                        }
                        // The drops have their own try block, so a failed drop is logged and the
                        // variantstree update below still runs. The first drop that throws skips
                        // the drops after it.
                        try {
                            bq.deleteTable("tr_" + oldname);
                            bq.deleteTable("st_" + oldname);
                            bq.deleteTable("wasim_" + oldname);
                            bq.deleteTable("log_" + oldname);
                            bq.deleteTable("ai_" + oldname);
                            bq.deleteTable("iv_" + oldname);
                            bq.deleteTable("nc_" + oldname);
                        } catch (SQLException e) {
                            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "", e);
                        }
                    }
                    else {
                        // st_ and tr_ are renamed without an existence test because existsVariant
                        // has just confirmed both. Each optional table is renamed only when it
                        // exists.
                        this.bq.executeSQL("ALTER TABLE st_" + oldname + " RENAME TO st_" + newname);
                        this.bq.executeSQL("ALTER TABLE tr_" + oldname + " RENAME TO tr_" + newname);

                        if (this.bq.existsTable("wasim_" + oldname)) {
                            this.bq.executeSQL("ALTER TABLE wasim_" + oldname + " RENAME TO wasim_" + newname);
                        }
                        if (this.bq.existsTable("log_" + oldname)) {
                            this.bq.executeSQL("ALTER TABLE log_" + oldname + " RENAME TO log_" + newname);
                        }
                        if (this.bq.existsTable("ai_" + oldname)) {
                            this.bq.executeSQL("ALTER TABLE ai_" + oldname + " RENAME TO ai_" + newname);
                        }
                        if (this.bq.existsTable("iv_" + oldname)) {
                            this.bq.executeSQL("ALTER TABLE iv_" + oldname + " RENAME TO iv_" + newname);
                        }
                        if (this.bq.existsTable("nc_" + oldname)) {
                            this.bq.executeSQL("ALTER TABLE nc_" + oldname + " RENAME TO nc_" + newname);
                        }
                        
                    }
                    
                    // Both the node's own name and any child's parent reference are rewritten in
                    // lower case, so children stay attached to the renamed node. The second update
                    // is what keeps the subtree linked.
                    try (PreparedStatement ps = dbcon.prepareStatement("UPDATE variantstree set name=? WHERE name= ?")) {
                        ps.setString(1, newname.toLowerCase());
                        ps.setString(2, oldname.toLowerCase());
                        ps.executeUpdate();
                    }
                    try (PreparedStatement ps = dbcon.prepareStatement("UPDATE variantstree set parent=? WHERE parent= ?")) {
                        ps.setString(1, newname.toLowerCase());
                        ps.setString(2, oldname.toLowerCase());
                        ps.executeUpdate();
                    }

                    return true;
                } catch (SQLException ex) {
                    Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "", ex);
                    return false;
                }

            }
        }
        return false;
    }

    /**
     * Needs both tables. If either is missing and retrydelay is above 0, it sleeps that many
     * milliseconds and checks once more; for example, existsVariant("a", 100) with st_a not yet
     * visible waits 100 ms before the second check. A delay of 0 or less means one check only. An
     * interrupted sleep is logged and the second check still runs.
     */
    public boolean existsVariant(String variant, int retrydelay) {
        if (bq.existsTable("st_" + variant)) {
            if (bq.existsTable("tr_" + variant)) {
                return true;
            }
        }

        if (retrydelay > 0) {
            try {
                Thread.sleep(retrydelay);
            } catch (InterruptedException ex) {
                Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (bq.existsTable("st_" + variant)) {
                if (bq.existsTable("tr_" + variant)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when this call created the table. It returns false if the table already
     * existed or makeTable failed.
     */
    public boolean makeTableTreatmentGroups() {
        boolean created = false;
        if (!(bq.existsTable("treatmentgroups"))) {
            created = bq.makeTable("treatmentgroups",
                    "treatment_group SMALLINT, treatment_file VARCHAR(250), name VARCHAR(30)");
        }
        return created;
    }

    /**
     * Creates the table only when it is absent, so repeated calls are harmless and return false
     * after the first success.
     */
    public boolean makeTableVariantsTree() {
        boolean created = false;
        if (!(bq.existsTable("variantstree"))) {
            created = bq.makeTable("variantstree",
                    "treeorder INT, parent VARCHAR(30), name VARCHAR(30), status INT, info VARCHAR(255)");
        }
        return created;
    }

    /**
     * withlabels adds a standlabel column. The id index is built only when this call actually
     * created the table.
     */
    public boolean makeTableMetadata(boolean withlabels) {
        boolean created = false;
        if (!(bq.existsTable("metadata"))) {
            String ms = "id INT, size_ha1000 INT, treatment_group SMALLINT, wet INT, std_wbrule INT";
            if (withlabels) {
                ms += ", standlabel VARCHAR(100)";
            }
            created = bq.makeTable("metadata", ms);
            if (created) {
                bq.createSimpleIndex("metadata", "id");
            }
        }
        return created;
    }

    /**
     * Returns false without touching the database when no connection is set. Info longer than 255
     * characters is cut to its first 254, so a 300-character text is stored as 254. The name is
     * lower-cased, and the parent goes through String.valueOf, so a null parent is stored as the
     * text "null". The connection is made writable and autocommitting so the insert persists at
     * once; an SQLException is logged and gives false.
     */
    public boolean addNode(String name, String parent, int order, int status, String info) {


        if (dbcon == null) {
            return false;
        }
        String infoP = info;
        if (infoP.length() > 255) {
            infoP = info.substring(0, 254);
        }

        boolean result;
        name = name.toLowerCase();

        try {
            dbcon.setReadOnly(false);
            dbcon.setAutoCommit(true);
            String sql = "INSERT INTO variantstree (treeorder, parent, name, status, info) VALUES (?, ?, ?, ?, ?)";
            try (PreparedStatement s = dbcon.prepareStatement(sql);) {
                s.setInt(1, order);
                s.setString(2, String.valueOf(parent));
                s.setString(3, name);
                s.setInt(4, status);
                s.setString(5, infoP);
                s.executeUpdate();
            }
            System.out.println("Variant " + name + " saved." + sql);
            result = true;
        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "SpecialQueries (addNode):", e);
            result = false;
        }
        return result;
    }

    /**
     * Acts only when variantstree exists and the node has a row with a parent, since getNodeParent
     * returns null for a missing row. A node that still has children is kept as a marker: rows
     * with this name and the given status get status -1. A childless node's row is deleted. Either
     * way, the ancestors are then checked for cleanup.
     */
    public void setNodeDeleted(String name, int status) {
        if (bq.existsTable("variantstree")) {

            String parent = getNodeParent(name);
            if (parent != null) {

                if (getAllChildren(name) != null) {
                    String sql = "UPDATE variantstree SET Status = -1  WHERE Name=? AND Status=?";
                    try {
                        dbcon.setAutoCommit(true);
                        try (PreparedStatement ps = dbcon.prepareStatement(sql)) {
                            ps.setString(1, name);
                            ps.setInt(2, status);
                            ps.executeUpdate();
                        }
                    } catch (SQLException e) {
                        Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "setNodeDeleted: ", e);
                    }
                } else {
                    bq.deleteRowInTable("variantstree", "Name", name);
                }
                deleteRemovedParent(parent);
            }
        }
    }

    /**
     * The grandparent is read before the row is deleted, because getNodeParent returns null once
     * the row is gone. A parent with no children and status -1 is removed, and the check repeats
     * one level up, so a chain of emptied marker nodes disappears bottom-up. The walk stops at the
     * first ancestor that still has children or whose status is not -1; a missing row reads as
     * status 0, which also stops it.
     */
    private void deleteRemovedParent(String parent) {
        String p = getNodeParent(parent);
        if (getAllChildren(parent) == null && getNodeStatus(parent) == -1) {
            bq.deleteRowInTable("variantstree", "Name", parent);
            deleteRemovedParent(p);
        }

    }

    /**
     * Looks the node up by lower-cased name and returns the first matching row's treeorder. It
     * returns 0 when there is no row or the query fails.
     */
    public int getNodeOrder(String name) {
        int result = 0;
        try {
            dbcon.setAutoCommit(true);
            try (PreparedStatement stmt = dbcon.prepareStatement("SELECT treeorder FROM variantstree WHERE name=?")) {
                stmt.setString(1, name.toLowerCase());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    result = rs.getInt("treeorder");
                }
            }
        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "getNodeOrder: ", e);
        }
        return result;
    }

    /**
     * Returns 0 for a missing row or a failed query, which cannot be told apart from a stored
     * status of 0. deleteRemovedParent relies on this to stop its upward walk.
     */
    public int getNodeStatus(String name) {
        int result = 0;
        try {
            dbcon.setAutoCommit(true);
            try (PreparedStatement stmt = dbcon.prepareStatement("SELECT status FROM variantstree WHERE name=?")) {
                stmt.setString(1, name.toLowerCase());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    result = rs.getInt("status");
                }
            }
        } catch (SQLException e) {
            System.err.println("");
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "getNodeStatus: ", e);
        }
        return result;
    }

    /**
     * Returns null when no row matches or the query fails. setNodeDeleted and deleteRemovedParent
     * treat null as the end of the tree.
     */
    public String getNodeParent(String name) {
        String result = null;
        try {
            dbcon.setAutoCommit(true);
            try (PreparedStatement stmt = dbcon.prepareStatement("SELECT parent FROM variantstree WHERE name=?")) {
                stmt.setString(1, name.toLowerCase());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    result = rs.getString("parent");
                }
            }
        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "getNodeParent: ", e);
        }
        return result;
    }

    /**
     * The parent value is trimmed before matching, and the name and info of each child are trimmed
     * as they are read. It returns null, never an empty array, when there are no children or the
     * query fails, so callers test for null.
     */
    private TreeUserData[] getAllChildren(String parent) {

        String sql = "SELECT Name, Status, Info FROM variantstree WHERE parent=?";
        ArrayList<TreeUserData> v = new ArrayList<>();
        try (PreparedStatement ps = dbcon.prepareStatement(sql)) {
            ps.setString(1, parent.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    v.add(new TreeUserData(rs.getString(1).trim(),
                            rs.getInt(2), rs.getString(3).trim()));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "", ex);
            v = new ArrayList<>();
        }

        TreeUserData[] result = null;
        if (v.size() > 0) {
            result = v.toArray(new TreeUserData[v.size()]);
        }

        return result;
    }

    /**
     * Builds an HTML tooltip by splitting the info text on commas and joining the parts with line
     * breaks; for example, "clone of a,b" becomes "<html>clone of a<br>b</html>". Info longer than
     * 255 characters is first cut to 254. The node is added to the given parent, and then each
     * child from variantstree is added below it depth-first. The recursion ends only if the parent
     * links form no cycle.
     */
    private void addNodeToParent(String name, int status, String info, DefaultMutableTreeNode parent) {
        String infoP = info;
        if (infoP.length() > 255) {
            infoP = info.substring(0, 254);
        }
        String ttinfo = "<html>";
        String[] sa = infoP.split(",");
        ttinfo += sa[0];
        if (sa.length > 1) {
            for (int i = 1; i < sa.length; i++) {
                ttinfo += "<br>" + sa[i];
            }
        }
        ttinfo += "</html>";
        TreeUserData tud = new TreeUserData(name, status, ttinfo);

        DefaultMutableTreeNode node = new DefaultMutableTreeNode(tud);
        parent.add(node);

        TreeUserData[] children = getAllChildren(name);
        if (children != null) {
            for (TreeUserData children1 : children) {
                addNodeToParent(children1.nodename, children1.status, children1.info, node);
            }
        }
    }

    /**
     * The result has the project as root, with the shape-file node and then the database node
     * below it. The database node holds a metadata node and a variants node, and the variants node
     * holds every row whose treeorder is 1 along with its descendants. A failed query leaves the
     * variants node empty rather than stopping the build.
     */
    public TreeModel makeTreeModelFromDB(String projname, String projpath, String db_url, String db, String shp) {
        ArrayList<ArrayList<Object>> nodes;
        try {
            nodes = bq.getDataByStatementAsList("SELECT name, status, info FROM variantstree WHERE treeorder=1");
        } catch (SQLException ex) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "", ex);
            nodes = new ArrayList<>();
        }

        TreeUserData tud = new TreeUserData(projname, 0, projpath);
        DefaultMutableTreeNode home = new DefaultMutableTreeNode(tud);

        tud = new TreeUserData(db, 3, db_url);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(tud);

        String tooltipshp = "keine Datei spezifiziert oder angegebene Datei existiert nicht!";
        String shpname = "kein Shape geladen";
        int shptype = -4;
        // An empty shp, the text "none", or a path that does not exist keeps the defaults with
        // type -4. An existing file gets type 4 and its file name. If resolving the canonical path
        // throws, the default tooltip text stays.
        if (shp.compareTo("") != 0) {
            if (shp.compareTo("none") != 0) {
                File f = new File(shp);
                if (f.exists()) {
                    shptype = 4;
                    shpname = f.getName();
                    try {
                        tooltipshp = f.getCanonicalPath();
                    } catch (IOException e) {
                    }
                }
            }
        }
        tud = new TreeUserData(shpname, shptype, tooltipshp);
        DefaultMutableTreeNode shpn = new DefaultMutableTreeNode(tud);
        home.add(shpn);
        home.add(root);

        if (bq.existsTable("metadata")) {
            // The entry count shown in the tooltip is the number of distinct ids in metadata,
            // obtained through getDiffObs.
            int size = bq.getDiffObs("metadata", "id").size();
            tud = new TreeUserData("Metadaten", 2, "Matadatentabelle (" + size + " Einträge)");
        } else {
            tud = new TreeUserData("Metadaten nicht spezifiziert", -1, "Matadatentabelle");
        }
        DefaultMutableTreeNode meta = new DefaultMutableTreeNode(tud);
        root.add(meta);

        tud = new TreeUserData("Varianten", 5, "alle Varianten");
        DefaultMutableTreeNode variants = new DefaultMutableTreeNode(tud);
        root.add(variants);

        // Each row holds name, status and info in the order of the SELECT. The status is cast to
        // Integer, so the driver must return that column as an Integer.
        for (ArrayList node : nodes) {
            ArrayList set = (ArrayList) node;
            addNodeToParent(set.get(0).toString().trim(), (Integer) set.get(1),
                    ((String) set.get(2)).trim(), variants);
        }

        return new DefaultTreeModel(home);
    }

    /**
     * A variant is recognised by its st_ table alone. Any schema prefix is cut off and the prefix
     * test ignores case, while the result keeps the original case, so "PUBLIC.ST_Base" yields
     * "Base"; a name stored all in capitals (an unquoted name folded by the database, as HSQL
     * does) comes back in lower case, as the program names variants.
     */
    public ArrayList<String> getAllVariants() {
        // Ermittelt die im Projekt gespeicherten Varianten
        ArrayList<String> allt = this.bq.getTables();

        ArrayList<String> result = new ArrayList<>();

        for (String allt1 : allt) {
            if (allt1.contains(".")) {
                allt1 = allt1.substring(allt1.lastIndexOf(".") + 1);
            }
            if (allt1.toLowerCase().startsWith("st_")) {
                String v = allt1.substring(3);
                result.add(v.equals(v.toUpperCase()) ? v.toLowerCase() : v);
            }
        }
        return result;
    }

    /**
     * The table text is inserted into the SQL unchanged, which is how getAllIds can append a WHERE
     * clause. For example, getAllIds("v1", "id>5") yields "SELECT DISTINCT id FROM st_v1 WHERE
     * id>5 ORDER BY id;".
     */
    public ArrayList<Integer> getAllIdsTable(String table) {
        String sql = "SELECT DISTINCT id FROM " + table + " ORDER BY id;";
        return getAllIdsStatement(sql);
    }

    public ArrayList<Integer> getAllIds(String variant, String where) {
        return getAllIdsTable("st_" + variant + " WHERE " + where);
    }

    public ArrayList<Integer> getAllIds(String variant) {
        return getAllIdsTable("st_" + variant);
    }

    /**
     * Reads the id column of every row in order. On an SQLException it logs the error and returns
     * whatever was read before the failure, which may be empty. The result set and the statement
     * are closed in finally, with each close failure logged separately.
     */
    public ArrayList<Integer> getAllIdsStatement(String sql) {
        ArrayList<Integer> result = new ArrayList<>();
        Statement stmt = null;
        ResultSet rs = null;

        try {
            dbcon.setAutoCommit(true);
            stmt = dbcon.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                result.add(rs.getInt("id"));
            }
        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "getAllIdsStatement: ", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return result;
    }

    /**
     * Keeps the stands of the variant whose metadata row has the given treatment group. A left
     * join counts, per stand, the tree rows with outyear = -1, and the ids are sorted by that
     * count from highest to lowest. Stands with no such trees have a null count, and where they
     * sort depends on the database's null ordering.
     */
    public ArrayList<Integer> getAllIdsByTreatmentGroup(int group, String variant) {
        ArrayList<Integer> result = new ArrayList<>();
        try {
            dbcon.setAutoCommit(true);
            try (Statement stmt = dbcon.createStatement()) {

            // Bildet eine Liste mit Std-ids, die nach der Anzahl der Bäume mit outyear = -1 absteigend geordnet wird
            String sqlOrderByCount = "SELECT st_" + variant + ".id FROM (st_" + variant
                    + " LEFT JOIN metadata ON st_" + variant + ".id=metadata.id) LEFT  JOIN (SELECT id, count(*) AS count_t FROM tr_" + variant + " WHERE outyear = -1 GROUP BY id) AS u1 ON st_" + variant + ".id=u1.id WHERE treatment_group=" + group + " ORDER BY u1.count_t DESC;";
            ResultSet rs = stmt.executeQuery(sqlOrderByCount);

            while (rs.next()) {
                result.add(rs.getInt("id"));
            }
            }
        } catch (SQLException e) {
            System.err.println("");
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "getAllIdsByTreatmentGroup: ", e);
        }
        return result;
    }

    /**
     * When several rows share the group, the last row read wins. It returns null when no row
     * matches or the query fails.
     */
    public String getTreatmentFileNameByGroup(int group) {
        String result = null;

        try {
            dbcon.setAutoCommit(true);
            try (Statement stmt = dbcon.createStatement()) {
            ResultSet rs;
            rs = stmt.executeQuery("SELECT treatment_file FROM treatmentgroups WHERE treatment_group=" + group);
            while (rs.next()) {
                result = rs.getString("treatment_file");
            }
            }

        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "getTreatmentFileNameByGroup: ", e);
        }

        return result;
    }

    /**
     * Drops all seven suffix tables and then passes status 1 to setNodeDeleted, which updates only
     * rows with that status. It returns true when no drop threw. The first drop that throws skips
     * the remaining drops and the variantstree update, and false is returned.
     */
    public boolean deleteVariant(String variantname) {
        boolean result;
        try {
            bq.deleteTable("st_" + variantname);
            bq.deleteTable("tr_" + variantname);
            bq.deleteTable("wasim_" + variantname);
            bq.deleteTable("log_" + variantname);
            bq.deleteTable("ai_" + variantname);
            bq.deleteTable("iv_" + variantname);
            bq.deleteTable("nc_" + variantname);
            setNodeDeleted(variantname, 1);
            result = true;
        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "", e);
            result = false;
        }
        return result;
    }
  
    /**
     * Same sequence as deleteVariant, but each table is dropped through deleteTable_CASCADE, with
     * the same early stop when a drop throws.
     */
    public boolean deleteVariant_CASCADE(String variantname) {
        boolean result;
        try {
            bq.deleteTable_CASCADE("st_" + variantname);
            bq.deleteTable_CASCADE("tr_" + variantname);
            bq.deleteTable_CASCADE("wasim_" + variantname);
            bq.deleteTable_CASCADE("log_" + variantname);
            bq.deleteTable_CASCADE("ai_" + variantname);
            bq.deleteTable_CASCADE("iv_" + variantname);
            bq.deleteTable_CASCADE("nc_" + variantname);
            setNodeDeleted(variantname, 1);
            result = true;
        } catch (SQLException e) {
            Logger.getLogger(ProjectQueries.class.getName()).log(Level.SEVERE, "", e);
            result = false;
        }
        return result;
    }
}
