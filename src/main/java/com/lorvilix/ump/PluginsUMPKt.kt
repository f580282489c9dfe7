package com.lorvilix.ump
