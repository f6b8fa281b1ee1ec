/*
 * Stand-in for the ad SDK's ad request: the location and keywords an ad is asked for.
 */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Set;
import java.util.TreeSet;

/**
 * Keeps the location and a sorted keyword set, which each built request shares with its builder.
 */
public class AdRequest {
    private final Location location;
    private final Set<String> keywords;

    private AdRequest(Location location, Set<String> keywords) {
        this.location = location;
        this.keywords = keywords;
    }

    public Location getLocation() {
        return location;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public static class Builder {
        private Location location;
        private final Set<String> keywords = new TreeSet<>();

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location, keywords);
        }
    }
}
