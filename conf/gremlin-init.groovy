// Gremlin Server's start script: binds the traversal source g of the served graph.
def globals = [:]
globals << [g : graph.traversal()]
