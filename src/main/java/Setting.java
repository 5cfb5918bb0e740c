/** Marks a class that holds a setting of the game. */
interface Setting {
}
