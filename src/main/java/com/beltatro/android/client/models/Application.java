/*
 * A data model for an application entry, with nested author and category holders, an image map
 * typed as Gson's LinkedTreeMap, scope and platform arrays, and flags. It holds no logic beyond
 * getters. The flattening getters for author and category return null when the nested object is
 * null.
 */
package com.beltatro.android.client.models;

import com.google.gson.internal.LinkedTreeMap;

public class Application {

    /**
     * Non-static inner class, so each Author instance is tied to an enclosing Application.
     */
    public class Author {
        String name;
        String email;
    }

    public class Category {
        String name;
        String id;
    }

    LinkedTreeMap<String, String> image;
    /**
     * The field initializers give author and category non-null defaults; the null checks in the
     * flattening getters only matter if something later assigns null.
     */
    Author author = new Author();
    String[] scope;

    public LinkedTreeMap<String, String> getImage() {
        return image;
    }

    Category category = new Category();
    String[] platforms;
    boolean ova;
    String id;
    boolean trusted;
    String label;
    String description;
    String scopeDescription;
    String[] grantedScopes;
    String url;

    public Author getAuthor() {
        return author;
    }

    public String[] getScope() {
        return scope;
    }

    public Category getCategory() {
        return category;
    }

    public String[] getPlatforms() {
        return platforms;
    }

    public boolean isOva() {
        return ova;
    }

    public String getId() {
        return id;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getScopeDescription() {
        return scopeDescription;
    }

    public String[] getGrantedScopes() {
        return grantedScopes;
    }

    /**
     * Reads the nested category's name directly, so callers need not null-check getCategory()
     * themselves.
     */
    public String getCategoryName() {
        return category == null ? null : category.name;
    }

    public String getCategoryId() {
        return category == null ? null : category.id;
    }

    public boolean getOva() {
        return ova;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthorName() {
        return author == null ? null : author.name;
    }

    public String getAuthorEmail() {
        return author == null ? null : author.email;
    }

    /**
     * Returns the same map as getImage().
     */
    public LinkedTreeMap<String, String> getImages() {
        return image;
    }
}
