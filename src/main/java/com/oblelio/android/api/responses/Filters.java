/*
 * Lists of sort, size, brand, color and department choices for a listing, with the equality rules
 * that FilterPreferencesPayload relies on.
 */
package com.oblelio.android.api.responses;

import java.io.Serializable;
import java.util.List;

/**
 * The filter choices offered for a listing. Choices are compared by value, because they are
 * map keys and come back as copies after passing through an Intent.
 */
public class Filters implements Serializable {

    private static final long serialVersionUID = -2594812378129573045L;

    public List<Sort> sorts;

    public List<Size> sizes;

    public List<Brand> brands;

    public List<Color> colors;

    public List<Department> departments;

    /**
     * Compared by id alone, because the app replaces the name.
     */
    public static class Sort implements Serializable {

        private static final long serialVersionUID = 4017735260165379215L;

        public String id;

        public String name;

        @Override
        public boolean equals(Object o) {
            // Uses instanceof, so a Sort subclass with the same id compares equal; hashCode uses
            // id alone to stay consistent with this.
            return o instanceof Sort && (id == null ? ((Sort) o).id == null : id.equals(((Sort) o).id));
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    public static class Choice implements Serializable {

        private static final long serialVersionUID = -6019427446251368830L;

        public long id;

        public String name;

        @Override
        public boolean equals(Object o) {
            // The getClass check keeps a Brand and a Color with the same id and name unequal.
            if (o == null || o.getClass() != getClass()) {
                return false;
            }
            Choice other = (Choice) o;
            return id == other.id && (name == null ? other.name == null : name.equals(other.name));
        }

        @Override
        public int hashCode() {
            // Folds the long id into an int the way Long.hashCode does. Example: id 5 with a null
            // name gives 155.
            return 31 * (int) (id ^ (id >>> 32)) + (name != null ? name.hashCode() : 0);
        }
    }

    /**
     * department is the heading the size is listed under.
     */
    public static class Size extends Choice {

        private static final long serialVersionUID = 8862011340716352284L;

        public String department;
    }

    public static class Brand extends Choice {

        private static final long serialVersionUID = -2368003452839618722L;
    }

    public static class Color extends Choice {

        private static final long serialVersionUID = 1597393826412359407L;
    }

    public static class Department extends Choice {

        private static final long serialVersionUID = -1094822770108081046L;
    }
}
