package uk.co.veltebex.boogiebounce.ui.routines;

import java.util.List;

/**
 * One carousel of the routines list: a category name and its routines.
 */
public class CacheMenuRes {

    private final String subCategoryName;
    private final List<RoutinesModel> menus;

    public CacheMenuRes(String subCategoryName, List<RoutinesModel> menus) {
        this.subCategoryName = subCategoryName;
        this.menus = menus;
    }

    public String getSubCategoryName() {
        return subCategoryName;
    }

    public List<RoutinesModel> getMenus() {
        return menus;
    }
}
