/*
 * Converts between feature lists and GeoPackage files through SQLite over JDBC. loadFeatures finds
 * the first table listed as features in gpkg_contents, its geometry column and an id column. It
 * then turns each row into a DefaultFeature, stripping the GeoPackage header from each geometry
 * blob before WKB parsing. saveFeatures first scans the features to collect attribute names, a
 * common geometry type, the overall envelope and one SQL type per column. It then builds a new
 * file with the metadata tables, the data table and one row per feature in a single transaction,
 * each geometry with srs_id -1.
 */
package org.beldelin.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.beldelin.data.feature.DefaultFeature;
import org.beldelin.data.feature.Feature;

/**
 * Reads and writes features in GeoPackage files, without coordinate reference system.
 */
public final class IOFeature {

    /** Envelope size in bytes for each envelope indicator of the geometry header. */
    private static final int[] ENVELOPE_SIZES = {0, 32, 48, 48, 64};

    private IOFeature() {
    }

    /**
     * Loads the features of a GeoPackage, with the primary key as id.
     */
    public static List<DefaultFeature> loadFeatures(File f) throws IOException {
        return loadFeatures(f, null);
    }

    /**
     * Loads the first features table of a GeoPackage.
     * Every column except the geometry and the id becomes an attribute.
     * @param f the GeoPackage file
     * @param idField the column holding the ids, or null for the primary key
     * @return the features
     */
    public static List<DefaultFeature> loadFeatures(File f, String idField) throws IOException {
        // Checked before connecting, because opening a SQLite connection on a missing path creates
        // a new empty database instead of failing.
        if(!f.isFile()) {
            throw new FileNotFoundException(f.getPath());
        }
        // SQLException and ParseException from anything inside are rethrown as IOException below,
        // and the connection is closed either way.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
            // data_type 'features' leaves out other kinds of content tables, and ORDER BY rowid
            // picks the earliest registered table when there are several.
            String table = queryString(conn,
                    "SELECT table_name FROM gpkg_contents WHERE data_type = ? ORDER BY rowid", "features");
            if(table == null) {
                throw new IOException("No features table in " + f);
            }
            // Stays null when the table has no registered geometry column; every feature then gets
            // a null geometry.
            String geomCol = queryString(conn,
                    "SELECT column_name FROM gpkg_geometry_columns WHERE table_name = ?", table);
            String idCol = idField;
            if(idCol == null) {
                try (Statement st = conn.createStatement();
                        ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(table) + ")")) {
                    while(rs.next()) {
                        if(rs.getInt("pk") == 1) {
                            idCol = rs.getString("name");
                        }
                    }
                }
            }

            List<DefaultFeature> features = new ArrayList<>();
            WKBReader reader = new WKBReader();
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT * FROM " + quote(table))) {
                ResultSetMetaData meta = rs.getMetaData();
                // Built once from the result metadata, so every feature gets the same attribute
                // names in column order, without the geometry and id columns.
                List<String> names = new ArrayList<>();
                for(int i = 1; i <= meta.getColumnCount(); i++) {
                    String name = meta.getColumnName(i);
                    if(!name.equals(geomCol) && !name.equals(idCol)) {
                        names.add(name);
                    }
                }
                while(rs.next()) {
                    // The one WKBReader is reused for every row.
                    Geometry geom = geomCol == null ? null : readGeometry(rs.getBytes(geomCol), reader);
                    List<Object> values = new ArrayList<>();
                    for(String name : names) {
                        values.add(rs.getObject(name));
                    }
                    // DefaultFeature copies names, so sharing this single list among all features
                    // is harmless.
                    features.add(new DefaultFeature(rs.getObject(idCol), geom, names, values));
                }
            }
            return features;
        } catch (SQLException | ParseException ex) {
            throw new IOException("Cannot read " + f, ex);
        }
    }

    /**
     * Saves the features in a new GeoPackage, replacing f if it exists.
     * The table is named after the file; the id and the attributes become columns.
     * @param features the features to save
     * @param f the GeoPackage file
     */
    public static void saveFeatures(Collection<? extends Feature> features, File f) throws IOException {
        // The file is removed first so the CREATE TABLE statements below run on an empty database
        // and do not meet existing tables.
        if(f.exists() && !f.delete()) {
            throw new IOException("Cannot delete " + f);
        }
        // For example "roads.gpkg" gives table "roads", while "roads.sqlite" or "ROADS.GPKG" is
        // kept whole because endsWith is case sensitive.
        String table = f.getName().endsWith(".gpkg")
                ? f.getName().substring(0, f.getName().length() - 5) : f.getName();

        // Attribute names are gathered over all features in first-seen order. A feature lacking
        // one of them gets null for it, since getAttribute returns null for an unknown name.
        List<String> attrNames = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        String geomType = null;
        Envelope env = new Envelope();
        for(Feature feature : features) {
            ids.add(feature.getId());
            for(String name : feature.getAttributeNames()) {
                // fid, geom and id, in any case, are skipped because the table already has columns
                // of those names for the row key, the geometry and the feature id.
                if(!attrNames.contains(name) && !name.equalsIgnoreCase("fid")
                        && !name.equalsIgnoreCase("geom") && !name.equalsIgnoreCase("id")) {
                    attrNames.add(name);
                }
            }
            Geometry g = feature.getGeometry();
            if(g != null) {
                // A LinearRing is stored as LINESTRING, and other type names are upper-cased with
                // Locale.ROOT so the result does not depend on the default locale, e.g. "Polygon"
                // gives "POLYGON".
                String type = g.getGeometryType().equals(Geometry.TYPENAME_LINEARRING)
                        ? "LINESTRING" : g.getGeometryType().toUpperCase(Locale.ROOT);
                // The first type seen is kept while later ones match it. Any different type turns
                // it to GEOMETRY, which then stays: Point, Point, Polygon gives POINT, POINT,
                // GEOMETRY.
                geomType = geomType == null || geomType.equals(type) ? type : "GEOMETRY";
                // env starts as a null envelope and stays null if no feature has a geometry.
                env.expandToInclude(g.getEnvelopeInternal());
            }
        }
        String idType = sqlType(ids);
        List<String> attrTypes = new ArrayList<>();
        // A second pass over all features per attribute gathers its values so sqlType can pick one
        // column type for the whole column.
        for(String name : attrNames) {
            List<Object> values = new ArrayList<>();
            for(Feature feature : features) {
                values.add(feature.getAttribute(name));
            }
            attrTypes.add(sqlType(values));
        }

        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
            // With autocommit off, all table creation and inserts form one transaction that is
            // only committed at the end, after every row has been written.
            conn.setAutoCommit(false);
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("PRAGMA application_id = 1196444487");
                st.executeUpdate("PRAGMA user_version = 10200");
                // The metadata tables are created in reference order: gpkg_contents refers to
                // gpkg_spatial_ref_sys, and gpkg_geometry_columns refers to both.
                st.executeUpdate("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, "
                        + "srs_id INTEGER NOT NULL PRIMARY KEY, organization TEXT NOT NULL, "
                        + "organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, "
                        + "description TEXT)");
                st.executeUpdate("CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, "
                        + "data_type TEXT NOT NULL, identifier TEXT UNIQUE, description TEXT DEFAULT '', "
                        + "last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), "
                        + "min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER, "
                        + "CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
                st.executeUpdate("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, "
                        + "column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL, "
                        + "srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, "
                        + "CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name), "
                        + "CONSTRAINT uk_gc_table_name UNIQUE (table_name), "
                        + "CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name), "
                        + "CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys (srs_id))");
                // fid is the SQLite row key, filled automatically. The feature id goes to a
                // separate "id" column whose type comes from sqlType, and the geometry column is
                // declared with the common type or GEOMETRY.
                StringBuilder create = new StringBuilder("CREATE TABLE " + quote(table)
                        + " (\"fid\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, \"geom\" "
                        + (geomType == null ? "GEOMETRY" : geomType) + ", \"id\" " + idType);
                for(int i = 0; i < attrNames.size(); i++) {
                    create.append(", ").append(quote(attrNames.get(i))).append(' ').append(attrTypes.get(i));
                }
                st.executeUpdate(create.append(')').toString());
            }
            // The row with srs_id -1 is needed because gpkg_contents, gpkg_geometry_columns and
            // every geometry blob written here use -1.
            String srsSql = "INSERT INTO gpkg_spatial_ref_sys VALUES (?, ?, 'NONE', ?, 'undefined', ?)";
            update(conn, srsSql, "Undefined Cartesian SRS", -1, -1, "undefined Cartesian coordinate reference system");
            update(conn, srsSql, "Undefined geographic SRS", 0, 0, "undefined geographic coordinate reference system");
            update(conn, "INSERT INTO gpkg_spatial_ref_sys VALUES (?, ?, 'EPSG', ?, ?, ?)", "WGS 84 geodetic", 4326, 4326,
                    "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],"
                    + "AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],"
                    + "UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]",
                    "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid");
            // UTC timestamp with milliseconds, the same form as the strftime default of
            // last_change.
            String now = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                    .withZone(ZoneOffset.UTC).format(Instant.now());
            // A file with no geometries gets null bounds instead of values read from a null
            // envelope.
            boolean noEnv = env.isNull();
            // The table name also serves as the identifier, which the schema requires to be
            // unique.
            update(conn, "INSERT INTO gpkg_contents VALUES (?, 'features', ?, '', ?, ?, ?, ?, ?, -1)",
                    table, table, now, noEnv ? null : env.getMinX(), noEnv ? null : env.getMinY(),
                    noEnv ? null : env.getMaxX(), noEnv ? null : env.getMaxY());
            // The geometry column is always "geom" with z and m at 0, matching the two-dimensional
            // WKB writer below.
            update(conn, "INSERT INTO gpkg_geometry_columns VALUES (?, 'geom', ?, -1, 0, 0)",
                    table, geomType == null ? "GEOMETRY" : geomType);

            // fid is left out so SQLite assigns it. With attributes a and b the statement becomes
            // (geom, id, a, b) VALUES (?, ?, ?, ?).
            StringBuilder insert = new StringBuilder("INSERT INTO " + quote(table) + " (\"geom\", \"id\"");
            for(String name : attrNames) {
                insert.append(", ").append(quote(name));
            }
            // ", ?" repeated once per attribute, e.g. 2 attributes give ", ?, ?" after the
            // geometry and id placeholders.
            insert.append(") VALUES (?, ?").append(", ?".repeat(attrNames.size())).append(')');
            // Output dimension 2 writes only x and y, so any z coordinates are dropped;
            // little-endian matches the header written by toBlob.
            WKBWriter writer = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN);
            try (PreparedStatement ps = conn.prepareStatement(insert.toString())) {
                for(Feature feature : features) {
                    // Parameter 1 is the geometry, 2 the id, and attributes start at 3 in
                    // attrNames order.
                    ps.setObject(1, feature.getGeometry() == null ? null : toBlob(feature.getGeometry(), writer));
                    // Each value is converted to the type chosen for its column, so a REAL column
                    // holding an Integer 3 receives 3.0.
                    ps.setObject(2, sqlValue(feature.getId(), idType));
                    for(int i = 0; i < attrNames.size(); i++) {
                        ps.setObject(i + 3, sqlValue(feature.getAttribute(attrNames.get(i)), attrTypes.get(i)));
                    }
                    ps.executeUpdate();
                }
            }
            conn.commit();
        } catch (SQLException ex) {
            throw new IOException("Cannot write " + f, ex);
        }
    }

    /**
     * @return the first column of the first row of the query, or null if there is no row
     */
    private static String queryString(Connection conn, String sql, Object param) throws SQLException {
        // Binds the single parameter as ?1; only the first row's first column is read.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setObject(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Binds params in order to ?1 through ?n, preparing a new statement for each call.
     */
    private static void update(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for(int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * @return the identifier between double quotes, inner double quotes doubled
     */
    private static String quote(String id) {
        // Doubling inner quotes keeps the name one identifier inside SQL text, e.g. my"t becomes
        // "my""t".
        return '"' + id.replace("\"", "\"\"") + '"';
    }

    /**
     * @return INTEGER if all non-null values are integers or booleans, REAL if they are numbers
     *         or booleans, TEXT otherwise or if all are null
     */
    private static String sqlType(Collection<?> values) {
        // integer and number start true and are cleared by the first non-null value that does not
        // fit. For example [1, 2.5, null] gives REAL, [true, 3] INTEGER, [1, "a"] TEXT, and [null]
        // TEXT.
        boolean any = false, integer = true, number = true;
        for(Object v : values) {
            if(v != null) {
                any = true;
                boolean bool = v instanceof Boolean;
                integer &= bool || v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
                number &= bool || v instanceof Number;
            }
        }
        return !any ? "TEXT" : integer ? "INTEGER" : number ? "REAL" : "TEXT";
    }

    /**
     * @return the value converted for a column of the given type
     */
    private static Object sqlValue(Object v, String type) {
        if(v == null) {
            return null;
        }
        if(type.equals("TEXT")) {
            return v.toString();
        }
        // The cast holds because sqlType chose INTEGER or REAL only when each non-null value of
        // the column is a Number or Boolean. Booleans become 1 or 0, then the value is widened to
        // long or double.
        Number n = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Number) v;
        return type.equals("INTEGER") ? (Object) n.longValue() : (Object) n.doubleValue();
    }

    /**
     * Decodes a GeoPackage geometry blob: header, optional envelope, then WKB.
     * @return the geometry or null if blob is null
     */
    private static Geometry readGeometry(byte[] blob, WKBReader reader) throws IOException, ParseException {
        if(blob == null) {
            return null;
        }
        // Bits 1 to 3 of the flags byte give the envelope indicator, e.g. flags 0x03 gives (3 >>
        // 1) & 7 = 1, a 32-byte envelope.
        int envInd = (blob[3] >> 1) & 7;
        // Indicators 5 to 7 are rejected because ENVELOPE_SIZES only has entries for 0 to 4.
        if(blob[0] != 'G' || blob[1] != 'P' || envInd >= ENVELOPE_SIZES.length) {
            throw new IOException("Not a GeoPackage geometry");
        }
        // 8 bytes are the two magic letters, the version, the flags and the 4-byte srs_id. With
        // indicator 1 the WKB starts at 8 + 32 = 40.
        int start = 8 + ENVELOPE_SIZES[envInd];
        // The rest of the blob after the header is copied so the reader gets a byte array holding
        // only the WKB.
        return reader.read(Arrays.copyOfRange(blob, start, blob.length));
    }

    /**
     * Encodes a geometry as a GeoPackage blob with srs_id -1 and an xy envelope if not empty.
     */
    private static byte[] toBlob(Geometry g, WKBWriter writer) {
        byte[] wkb = writer.write(g);
        boolean empty = g.isEmpty();
        // Sized exactly, e.g. a non-empty 2D point with 21 bytes of WKB gives 8 + 32 + 21 = 61
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(8 + (empty ? 0 : 32) + wkb.length).order(ByteOrder.LITTLE_ENDIAN);
        // readGeometry reads these flags back as indicator 1 for 0x03, with the 32-byte envelope
        // written next, and indicator 0 for 0x11, with no envelope. The srs_id -1 is written as a
        // little-endian int.
        buf.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) (empty ? 0x11 : 0x03)).putInt(-1);
        if(!empty) {
            Envelope e = g.getEnvelopeInternal();
            // Written as the x pair then the y pair, unlike the min_x, min_y, max_x, max_y order
            // of gpkg_contents.
            buf.putDouble(e.getMinX()).putDouble(e.getMaxX()).putDouble(e.getMinY()).putDouble(e.getMaxY());
        }
        // The backing array is returned as is; it is full because the allocation matched the bytes
        // put.
        return buf.put(wkb).array();
    }
}
