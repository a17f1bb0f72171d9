package com.sydano.meditatie;

/**
 * A Category groups exercises; its title is also the name of its string resource and of its
 * cat_ and bg_ drawables.
 */
public class Category {
    private String title;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
