package com.selvomex.readyapp.server.dto;

import f.a.c.y.c_2;

/**
 * size is an int, while GroupsData carries its count as a long.
 */
public class GroupData extends SyncDataBase {

  @c_2("Size")
  public int size;

  @c_2("Name")
  public String name;

}
