/*
 * Reads a boolean resource by id, returning false instead of throwing when the id is missing.
 */
package jp.raltedex.util;

import android.content.res.Resources;

public final class ResourceTool
{
  public static boolean getBoolean(Resources res, int id)
  {
    try
    {
      return res.getBoolean(id);
    }
    catch(Resources.NotFoundException nfe)
    {
      return false;
    }
  }
}
