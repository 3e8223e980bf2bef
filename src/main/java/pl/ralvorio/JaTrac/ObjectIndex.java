package pl.ralvorio.JaTrac;

import java.util.List;

class ObjectIndex {
  /**
   * Matches by exact name, passing over objects built without one (the mappings that lights and
   * plugins make); an unknown name ends the whole program with exit status 0.
   */
  public static Object find(String name, List index) {

    for (Object o : index) {
      if (name.equals(((Indexable) o).getName())) return o;
    }

    System.out.println(name + " not found. Exiting");
    System.exit(0);
    return null;
  }
}
