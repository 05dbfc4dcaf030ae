/*
 * Keeps one process-wide stack of AppFragment instances that any caller can push, pop, inspect or
 * remove from.
 */
package world.trav.uicomponent.base.recyclerview

import world.trav.uicomponent.base.AppFragment
import java.util.Stack

object BackStack {
    private val stack: Stack<AppFragment> = Stack()

    fun push(fragment: AppFragment) {
        stack.push(fragment)
    }

    fun remove(fragment: AppFragment) {
        stack.remove(fragment)
    }

    fun pop() {
        stack.pop()
    }

    val size: Int
        get() = stack.size

    /**
     * Like pop, this throws EmptyStackException when the stack is empty.
     */
    fun peek(): AppFragment {
        return stack.peek()
    }

    fun get(): Array<AppFragment> {
        return stack.toTypedArray()
    }
}
