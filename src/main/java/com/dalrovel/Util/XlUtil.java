package com.dalrovel.Util;

public class XlUtil
{
    /**
     * The id of the named resource from the package's generated R class, 0 when there is none.
     */
    public static int GetResourseIdByName(String packageName, String type, String name)
    {
        int id = 0;
        try
        {
            id = Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return id;
    }
}
