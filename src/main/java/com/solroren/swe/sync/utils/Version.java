/*
 * Holds a four-part dotted version. It is parsed from text or given as numbers, and any missing
 * parts stay 0. Versions are ordered field by field numerically.
 */
package com.solroren.swe.sync.utils;

public class Version implements Comparable<Version>
{
    public int major;
    public int minor;
    public int build;
    public int revision;

    public Version()
    {
    }

    public Version(String version)
    {
        if (version == null || version.length() <= 0)
            return;

        // Each segment is parsed in turn, so "2.5.1" gives major 2, minor 5, build 1 and revision
        // 0. A non-numeric or empty segment, as in "2..1", makes Integer.valueOf throw
        // NumberFormatException.
        int p1 = version.indexOf('.');
        if (p1 < 0) {
            major = Integer.valueOf(version);
            return;
        }

        major = Integer.valueOf(version.substring(0, p1));
        p1++;
        int p2 = version.indexOf('.', p1);
        if (p2 < 0) {
            minor = Integer.valueOf(version.substring(p1));
            return;
        }

        minor = Integer.valueOf(version.substring(p1, p2));
        p2++;
        p1 = version.indexOf('.', p2);
        if (p1 < 0) {
            build = Integer.valueOf(version.substring(p2));
            return;
        }

        build = Integer.valueOf(version.substring(p2, p1));
        p1++;
        p2 = version.indexOf('.', p1);
        if (p2 < 0) {
            revision = Integer.valueOf(version.substring(p1));
            return;
        }

        // Anything after a fourth dot is ignored, so "1.2.3.4.5" gives revision 4.
        revision = Integer.valueOf(version.substring(p1, p2));
    }

    public Version(int major, int minor){
        this.major = major;
        this.minor = minor;
    }

    public Version(int major, int minor, int build, int revision){
        this.major = major;
        this.minor = minor;
        this.build = build;
        this.revision = revision;
    }

    public boolean isEmpty() {
        return major == 0 && minor == 0 && build == 0 && revision == 0;
    }

    @Override
    public int compareTo(Version another) {

        // The first field that differs decides the order, and only the sign of the result matters.
        // The comparison is numeric, not textual, so 1.10 compared with 1.9 gives 1, a positive
        // value.
        int ver = major - another.major;
        if (ver == 0) {
            ver = minor - another.minor;
            if (ver == 0) {
                ver = build - another.build;
                if (ver == 0)
                    ver = revision - another.revision;
            }
        }

        return ver;
    }

    @Override
    public String toString() {
        StringBuilder v = new StringBuilder();
        v.append(major).append('.').append(minor).append('.').append(build).append('.').append(revision);
        return v.toString();
    }
}
