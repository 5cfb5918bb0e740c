/** Marks a class that only holds the game's constants. */
interface ConstantHolder {
}
