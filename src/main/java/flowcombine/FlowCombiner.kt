package flowcombine

import flowcore.DataFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Combines the controllers' states: true while every one of them is met. */
class FlowCombiner(private val mode: Int, flows: Array<DataFlow>) :
    Flow<Any?> by combine(*flows, transform = { states: Array<Any?> -> states.all { it == true } })
