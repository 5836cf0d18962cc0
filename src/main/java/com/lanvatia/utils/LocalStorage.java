package com.lanvatia.utils;

import com.lanvatia.entities.CastleItem;

import java.util.Set;

/**
 * Choices kept for as long as the app runs: list or grid, only my castles, and the steps before
 * the next donation popup.
 */
public class LocalStorage {
    private static boolean showMyItems = false;
    private static boolean grid = false;
    private static int numberOfUserStepsBreaking = 5;

    private Set<CastleItem> nextCastlesSet;

    public static boolean isShowMyItems() {
        return showMyItems;
    }

    public static void setShowMyItems(boolean showMyItems) {
        LocalStorage.showMyItems = showMyItems;
    }

    public static boolean isGrid() {
        return grid;
    }

    public static void setIsGrid(boolean isGrid) {
        LocalStorage.grid = isGrid;
    }

    public static int getNumberOfUserStepsBreaking() {
        return numberOfUserStepsBreaking;
    }

    public static void setNumberOfUserStepsBreaking(int numberOfUserStepsBreaking) {
        LocalStorage.numberOfUserStepsBreaking = numberOfUserStepsBreaking;
    }

    public void setNextCastlesSet(Set<CastleItem> nextCastlesSet) {
        this.nextCastlesSet = nextCastlesSet;
    }
}
