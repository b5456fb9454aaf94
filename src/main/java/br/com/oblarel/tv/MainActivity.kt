package br.com.oblarel.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import br.com.oblarel.tv.ui.RedmaxApp
import br.com.oblarel.tv.ui.RedmaxViewModel

class MainActivity : ComponentActivity() {
    val viewModel: RedmaxViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RedmaxApp(viewModel) }
    }
}
