/*
 * Holds one event as a mutable bean filled through setters. Identity for equals and hashCode rests
 * on id alone, so two objects built separately for the same event compare equal and hash alike,
 * whatever their other fields say.
 */
package com.galbeto.kafe.Models;

import com.google.android.gms.maps.model.LatLng;

/**
 * One event from event/search. Dates are the server's text; location is null when the event has
 * no coordinates.
 */
public class EventItem {

    private String id;
    private String name;
    private String description;
    private String street;
    private String city;
    private String country;
    /**
     * Both dates are raw server text that DateUtils parses in the UTC server format; an empty or
     * unreadable value parses to null there, and CalendarUtils then gives the event a one-hour
     * length from date when endDate is not set.
     */
    private String date;
    private String endDate;
    private String imageUrl;
    /**
     * Plain state flag with no link to the other fields; it plays no part in equals.
     */
    private boolean liked;
    private LatLng location;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    /**
     * Events are the same event when their ids match: the lists hold their own copies, and
     * SavedEventsFragment removes an event another list un-saved with List.remove.
     */
    @Override
    public boolean equals(Object o) {
        // An item whose id is null equals nothing, not even itself. For example, two items with id
        // "42" are equal even if their names differ.
        return o instanceof EventItem && id != null && id.equals(((EventItem) o).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; because equal items always have equal non-null ids, equal items
        // always get equal hashes.
        return id == null ? 0 : id.hashCode();
    }
}
