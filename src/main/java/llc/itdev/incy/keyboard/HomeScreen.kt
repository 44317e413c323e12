package llc.itdev.incy.keyboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import llc.itdev.incy.presentation.theme.LocalThemeSettings

@Composable
fun HomeScreen() {
    val theme = LocalThemeSettings.current
    LazyColumn(Modifier.fillMaxSize().background(theme.background).padding(20.dp)) {
        item(content = HomeScreenComposableSingletonsKt.firstItemSpacer)
        item { Text("INCY", color = theme.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
        item(content = HomeScreenComposableSingletonsKt.largeItemSpacer)
    }
}
