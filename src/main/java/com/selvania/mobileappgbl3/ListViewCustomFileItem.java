/*
 * Holds the values shown for one file row: an icon id, name, time and size text, a date, a path, a
 * type code and an index, each with its own getter and setter.
 */
package com.selvania.mobileappgbl3;

import java.sql.Date;

public class ListViewCustomFileItem
{
    private int     aIcon;
    private String  aName;
    private String  aTime;

    private String  aSize;
    /**
     * This is java.sql.Date, not java.util.Date, and the getter returns the same object that was
     * stored.
     */
    private Date    aDate;
    private String  aPath;
    private int     aType;
    private int     aIndex;

    /**
     * Leaves the ints at 0 and the strings and date at null until the setters run.
     */
    public ListViewCustomFileItem()
    {
    }

    /**
     * Assigns every field exactly as given; no argument is checked, so null values are stored.
     */
    public ListViewCustomFileItem(int aIcon, String aName, String aTime, String aSize,
                                  Date aDate, String aPath, int aType, int aIndex)
    {
        this.aIcon  = aIcon;
        this.aName  = aName;
        this.aTime  = aTime;
        this.aSize  = aSize;
        this.aDate  = aDate;
        this.aPath  = aPath;
        this.aType  = aType;
        this.aIndex = aIndex;
    }

    public int getaIcon()
    {
        return aIcon;
    }

    public String getaName()
    {
        return aName;
    }

    public String getaTime()
    {
        return aTime;
    }

    public String getaSize()
    {
        return aSize;
    }

    public Date getaDate()
    {
        return aDate;
    }

    public String getaPath()
    {
        return aPath;
    }

    public int getaType()
    {
        return aType;
    }

    public int getaIndex()
    {
        return aIndex;
    }

    public void setaIcon(int aIcon)
    {
        this.aIcon = aIcon;
    }

    public void setaName(String aName)
    {
        this.aName = aName;
    }

    public void setaTime(String aTime)
    {
        this.aTime = aTime;
    }

    public void setaSize(String aSize)
    {
        this.aSize = aSize;
    }

    public void setaDate(Date aDate)
    {
        this.aDate = aDate;
    }

    public void setaPath(String aPath)
    {
        this.aPath = aPath;
    }

    public void setaType(int aType)
    {
        this.aType = aType;
    }

    public void setaIndex(int aIndex)
    {
        this.aIndex = aIndex;
    }
}
