package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of a section page: the areas the page's items fill, each with its place in portrait
 * and in landscape (fractions of the page), and how the layouter may use the template.
 */
public class SectionPageTemplate {
    private String name;
    private String description;
    private List<Area> areas = new ArrayList<>();
    private List<String> types = new ArrayList<>();
    private float maxFrequency;
    private boolean allowedAsFirstPage = true;
    public boolean allowOverlayLogo;

    /**
     * One item's place on the page, as fractions of the page's width and height.
     */
    public static class Area {
        private float x;
        private float y;
        private float width;
        private float height;
        private float landscapeX;
        private float landscapeY;
        private float landscapeWidth;
        private float landscapeHeight;
        public boolean fullBleedPortrait;
        public boolean fullBleedLandscape;

        public float getX(boolean portrait) {
            return portrait ? x : landscapeX;
        }

        public float getY(boolean portrait) {
            return portrait ? y : landscapeY;
        }

        public float getWidth(boolean portrait) {
            return portrait ? width : landscapeWidth;
        }

        public float getHeight(boolean portrait) {
            return portrait ? height : landscapeHeight;
        }

        /**
         * The portrait width.
         */
        public float getWidth() {
            return width;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<Area> getAreas() {
        return areas;
    }

    /**
     * The areas, which hold their place in both orientations.
     */
    public List<Area> getAreas(boolean portrait) {
        return areas;
    }

    public int getNumberOfItems() {
        return areas.size();
    }

    /**
     * The kinds of content the template shows; the layouter avoids repeating them on near pages.
     */
    public List<String> getTypes() {
        return types;
    }

    /**
     * At most how often (share of pages) the template may be used; 0 for no limit.
     */
    public float getMaxFrequency() {
        return maxFrequency;
    }

    /**
     * Whether the template may make a section's first page; relaxed lets every template do so.
     */
    public boolean isAllowedAsFirstPage(boolean relaxed) {
        return relaxed || allowedAsFirstPage;
    }
}
