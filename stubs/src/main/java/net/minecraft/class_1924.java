// Stand-in for Minecraft's EntityView (intermediary class_1924): only what this mod calls.
package net.minecraft;

import java.util.List;
import java.util.function.Predicate;

public interface class_1924 {
    /** getEntitiesByClass(class, box, predicate): entities of the class whose position lies in the box. */
    <T extends class_1297> List<T> method_8390(Class<T> cls, class_238 box, Predicate<? super T> pred);
}
